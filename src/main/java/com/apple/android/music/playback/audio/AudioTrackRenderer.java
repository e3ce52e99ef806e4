/*
 * Feeds audio/mp4a-latm samples from an ExoPlayer sample stream into a native audio engine, and
 * acts as the player's media clock. render() reads samples into a ring of five RenderBuffers,
 * marks each one busy and hands it to the engine through writeFrames. The engine's RenderCallback
 * methods report underruns, flushes, positions and errors; underrun and error reports are posted
 * to a Handler, so slot reuse and error recording happen on that handler's looper. Errors wait in
 * pendingError and are thrown from the next lifecycle or render call. An AudioTrack is created,
 * played, paused and released alongside the engine.
 */
package com.apple.android.music.playback.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.apple.android.music.playback.model.DecoderException;
import com.apple.android.music.playback.model.PlaybackStateException;
import com.apple.android.music.renderer.javanative.SVError;
import com.apple.android.music.renderer.javanative.SVOpenSLESEngine.SVOpenSLESEnginePtr;
import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.MediaClock;
import com.google.android.exoplayer2.util.MimeTypes;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Serves as its own MediaClock, so the player's position is whatever the engine last reported
 * through onPositionUpdated.
 */
public class AudioTrackRenderer extends BaseRenderer implements Handler.Callback, MediaClock, RenderCallback {
	private static final String TAG = AudioTrackRenderer.class.getSimpleName();
	private static final int MSG_SET_VOLUME = 2;
	private static final int MSG_UNDERRUN = 1;
	private static final int	MSG_ERROR = 3;
	/**
	 * Computed once at class load for the same 44100 Hz, stereo, 16-bit configuration that the
	 * AudioTrack in onEnabled uses.
	 */
	private static final int MIN_BUFFER_SIZE = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

	/**
	 * Size of the slot ring that bufferIndex wraps around.
	 */
	private static final int	MAX_DECODED_BUFFERS = 5;

	/**
	 * Held weakly so this renderer does not keep the pointer alive; onEnabled fails if it has been
	 * cleared when a new engine must be built.
	 */
	WeakReference<SVOpenSLESEnginePtr> enginePtrRef;
	private Handler handler;
	private AudioRendererEventListener.EventDispatcher eventDispatcher;

	private AudioTrack audioTrack;
	private Format format;
	private final FormatHolder formatHolder;
	private com.apple.android.music.playback.audio.AudioEngine audioRenderer;
	/**
	 * Atomic so that onPositionUpdated can set it and getPositionUs can read it without a lock.
	 */
	private AtomicLong playbackPosition;
	private long previousPosition;
	/**
	 * Limits the backward-position log to one report until a stream change, reset, start or stop
	 * clears it.
	 */
	private boolean positionWarned;

	private ByteBuffer codecData;
	/**
	 * Used only for format reads while no format is known; samples are read into the RenderBuffers
	 * instead.
	 */
	private final DecoderInputBuffer inputBuffer;
	private DecoderCounters stats;
	/**
	 * Keys last sent to the engine; null forces the next fed buffer to send its keys.
	 */
	private SampleKeys cryptoInfo;
	/**
	 * Set by engine errors and by failed setup; throwPendingError and checkEngineError throw it.
	 */
	private ExoPlaybackException pendingError;
	/**
	 * Stays true after the first throw, so later errors wait until onDisabled clears both fields.
	 */
	private boolean errorRaised;

	/**
	 * A slot is ready while the engine holds its data, and is freed by an underrun message
	 * carrying its index.
	 */
	private ArrayList<RenderBuffer> buffers;
	private int bufferIndex;
	/**
	 * Set by onFlushed only after input has ended; together with inputEnded it makes isEnded true
	 * and freezes the position.
	 */
	private AtomicBoolean readyForOutput;
	private boolean inputEnded;

	public AudioTrackRenderer(Handler eventHandler, AudioRendererEventListener eventListener, SVOpenSLESEnginePtr openSLESEngine) {
		// Track type 1 is ExoPlayer's audio track type.
		super(1);
		this.eventDispatcher = new AudioRendererEventListener.EventDispatcher(eventHandler, eventListener);
		this.playbackPosition = new AtomicLong();
		this.formatHolder = new FormatHolder();
		this.codecData = ByteBuffer.allocateDirect(64);

		this.buffers = new ArrayList<RenderBuffer>(MAX_DECODED_BUFFERS);
		for (int i = 0; i < MAX_DECODED_BUFFERS; ++i) {
			this.buffers.add(i, new RenderBuffer(5760));
		}
		this.bufferIndex = 0;

		this.inputBuffer = new DecoderInputBuffer(0);
		this.stats = new DecoderCounters();
		this.inputEnded = false;
		this.readyForOutput = new AtomicBoolean();

		this.enginePtrRef = new WeakReference<SVOpenSLESEnginePtr>(openSLESEngine);
		this.audioRenderer = AudioEngineFactory.create(openSLESEngine);	// factory only creates FuseAudioRendererWrapper
		// Routes the engine's underrun, flush, position and error callbacks to this renderer.
		this.audioRenderer.setRenderCallback(this);

		this.cryptoInfo = null;
		this.pendingError = null;
		this.errorRaised = false;
		this.previousPosition = 0;
		this.positionWarned = false;
	}


	@Override
	public boolean handleMessage(Message msg) {
		RenderBuffer decodedBuffer;
		// Runs on the looper the handler was created on in onEnabled, so slot release and error
		// recording are applied on that thread.
		switch (msg.what) {
			case MSG_UNDERRUN:
				// arg1 carries the slot index the engine passed to onUnderrun.
				int bufferIdx = msg.arg1;
        /*
          Resets the decodedBuffer 'ready' flag to false so the buffer can receive new data.
         */
				decodedBuffer = this.buffers.get(bufferIdx);
				decodedBuffer.setReady(false);
				decodedBuffer.getBuffer().clear();

				return true;
			case MSG_ERROR:
				// Passes the text, arg1 (the buffer index from onError) and arg2 (the engine code)
				// to createRenderError. The error is only stored here and is thrown by the next
				// throwPendingError.
				this.pendingError = createRenderError((String)msg.obj, msg.arg1, msg.arg2);
				return true;
			default:
				return false;
		}
	}

	@Override
	public String getName() {
		return TAG;
	}

	@Override
	public int supportsFormat(Format format) {
		String drmType = format.id;

		String mimeType = format.sampleMimeType;
		String mimeType1 = format.sampleMimeType;
		String mimeType2 = format.containerMimeType;
		String mimeType3 = format.codecs;

		// A stored engine error can surface here too, as in every other callback that calls
		// throwPendingError.
		throwPendingError();

		int result = 0;

		// Only audio/mp4a-latm samples report 4, ExoPlayer's handled value; every other format
		// gets 0, unsupported.
		if (MimeTypes.isAudio(format.sampleMimeType) && "audio/mp4a-latm".equals(format.sampleMimeType))
			result = 4;

		Integer.toBinaryString(result);
		return result;
	}

    @Override
    public PlaybackParameters getPlaybackParameters() {
		return PlaybackParameters.DEFAULT;
    }

	/**
	 * Speed and pitch are fixed: requests are ignored and the default parameters are always
	 * reported.
	 */
	@Override
	public void setPlaybackParameters(PlaybackParameters caps) {
	}

	@Override
	public MediaClock getMediaClock() {
		return this;
	}

	@Override
	protected void onEnabled(boolean joining, boolean mayRenderStartOfStream) throws ExoPlaybackException {
		throwPendingError();

		if (this.handler == null) {
			// Created once on the calling thread's looper, so posted underrun and error messages
			// are processed there; onDisabled clears it.
			this.handler = new Handler(Looper.myLooper(), this);
		}

		if (this.audioTrack == null) {
			// Opened at 44100 Hz, stereo, 16-bit PCM in streaming mode with the minimum buffer. In
			// this class it is only played, paused and released, while sample data go to the
			// native engine.
			this.audioTrack =  new AudioTrack(
					AudioManager.STREAM_MUSIC,
					44100,
					AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT,
					MIN_BUFFER_SIZE,
					AudioTrack.MODE_STREAM
			);
		}

		// Builds the engine again from the weak pointer if none exists. A cleared reference, or a
		// pointer whose get() is null, fails with an audio-track-init error.
		if (this.audioRenderer == null) {
			SVOpenSLESEnginePtr audioEngine = enginePtrRef.get();
			if (audioEngine == null || audioEngine.get() == null) {
				throw createRendererException(new RuntimeException("invalid openSLESEngine"), this.format, PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED);
			} else {
				audioRenderer = AudioEngineFactory.create(audioEngine);
				audioRenderer.setRenderCallback(this);
			}
		}
	}

	@Override
	protected void onStreamChanged(Format[] formats, long startPositionUs, long timeUs) {
		String s = "onStreamChanged() format: " + formats[0];
		throwPendingError();

		// Copies the new format's initialization data into codecData before the engine is
		// configured below.
		this.setInputFormat(formats[0]);
		this.formatHolder.format = this.format;

		// Each new stream starts with input not ended and no flush seen, and keys cleared so the
		// first fed buffer sends them again.
		this.inputEnded = false;
		this.readyForOutput.set(false);
		this.positionWarned = false;
		this.cryptoInfo = null;

		if (this.audioRenderer != null) {
			// In state 0 the engine is set up with initBuffer; in any other state the codec data
			// go to writeBufferWithTime at timeUs. Delay and padding are clamped, so a negative
			// value such as -1 is sent as 0.
			if (this.audioRenderer.getState() == 0) {
				SVError error = this.audioRenderer.initBuffer(this.codecData,
						(this.format.encoderDelay > 0) ? this.format.encoderDelay : 0,
						(this.format.encoderPadding > 0) ? this.format.encoderPadding : 0);
				// A null error means there was no native renderer to initialize, a failure as well.
				if (error == null || error.errorCode() != 0) {
					this.pendingError = createRendererException(new RuntimeException(error != null ? error.errorDescription() : "no native renderer"), this.format, PlaybackException.ERROR_CODE_DECODING_FAILED);
					// Throws at once unless an earlier error was already raised; in that case this
					// error only stays pending.
					throwPendingError();
				}
			} else {
				this.audioRenderer.writeBufferWithTime(this.codecData,
						(this.format.encoderDelay > 0) ? this.format.encoderDelay : 0,
						(this.format.encoderPadding > 0) ? this.format.encoderPadding : 0,
						timeUs);
			}
		}
	}

	@Override
	public void handleMessage(int what, Object object) {
		String s;
		// MSG_SET_VOLUME matches the value the player uses for volume messages; the payload must
		// be a Float.
		if (what == MSG_SET_VOLUME) {
			Float v = (Float)object;
			s = "handleMessage() MSG_SET_VOLUME: " + v.floatValue();
			this.audioRenderer.setVolume(v.floatValue());
		}

		this.throwPendingError();
	}

	@Override
	protected void onPositionReset(long positionUs, boolean joining) {

		throwPendingError();

		// The clock jumps to the seek target at once, before the engine seeks.
		this.playbackPosition.set(positionUs);
		this.previousPosition = 0;
		this.positionWarned = false;

		// Throws unless the engine result is null, 0 or -2.
		checkEngineError(this.audioRenderer.seek(positionUs));
	}

	@Override
	protected void onStarted() {
		this.throwPendingError();

		// Starting clears the end-of-input state so render reads again. The engine plays first,
		// then the AudioTrack, whose IllegalStateException when it is not initialized is ignored.
		this.inputEnded = false;
		this.readyForOutput.set(false);
		this.positionWarned = false;
		checkEngineError(this.audioRenderer.play());
		if (this.audioTrack != null) {
			try {
				this.audioTrack.play();
			} catch (IllegalStateException ex) {
			}
		}
	}

	@Override
	protected void onStopped() {
		this.positionWarned = false;
		throwPendingError();
		// An engine error throws here before the AudioTrack is paused.
		checkEngineError(this.audioRenderer.pause());
		if (this.audioTrack != null) {
			try {
				this.audioTrack.pause();
			} catch (IllegalStateException ex) {
			}
		}
	}

	@Override
	protected void onDisabled() {
		this.stats.queuedInputBufferCount = 0;
		this.cryptoInfo = null;
		this.pendingError = null;
		this.errorRaised = false;

		// The engine is released but the field is kept, so a later onEnabled reuses this object
		// instead of building a new one.
		this.audioRenderer.release();

		// Returns every slot to free, with empty data and cleared keys, and the index below
		// restarts at slot 0.
		for (int i = 0; i < this.buffers.size(); ++i) {
			RenderBuffer buffer = this.buffers.get(i);
			buffer.reset();
		}

		if (this.audioTrack != null) {
			this.audioTrack.release();
			this.audioTrack = null;
		}

		this.format = null;
		this.inputEnded = false;
		this.readyForOutput.set(false);
		this.bufferIndex = 0;

		// Drops queued underrun and error messages, so none reach the slots or pendingError after
		// disabling.
		handler.removeCallbacksAndMessages(null);
		this.handler = null;

		this.previousPosition = 0;
		this.playbackPosition.set(0);
	}

	/**
	 * Loops until it has to wait. Without a format it reads only a format; otherwise it fills the
	 * current slot and passes it to feedBuffer. It stops when that slot is still held by the
	 * engine, when nothing is available, or when input has ended.
	 */
	@Override
	public void render(long positionUs, long elapsedRealtimeUs) {

		while(true) {
			this.throwPendingError();
			if (this.inputEnded) {
				return;
			}

			if (this.format == null) {
				this.inputBuffer.clear();
				// FLAG_REQUIRE_FORMAT makes the source report its format; -5 is a format read and
				// -4 a buffer read, which here must be end of stream.
				int result = super.readSource(this.formatHolder, this.inputBuffer, SampleStream.FLAG_REQUIRE_FORMAT);
				if (result == -5) {
					String s = "render() RESULT_FORMAT_READ new inputFormat: " + this.formatHolder.format;
					this.setInputFormat(this.formatHolder.format);
					this.eventDispatcher.inputFormatChanged(this.format, null);
					continue;
				} else if (result == -4) {
					Assertions.checkState(this.inputBuffer.isEndOfStream());
					this.inputEnded = true;
				}
				return;
			}

			// A slot that is still ready has not been freed by an underrun yet. With all five
			// slots written, render returns here and tries again on its next call.
			RenderBuffer decodedBuffer = this.buffers.get(this.bufferIndex);
			if (decodedBuffer.isReady()) {
				break;
			}

			// Samples are read straight into the slot's own buffer, with no flags.
			int result = readSource(this.formatHolder, decodedBuffer.getBuffer(), 0);
			switch (result) {
				case -5: {
					String cls0 = this.getClass().getSimpleName();
					String f = "render() RESULT_FORMAT_READ format: " + this.formatHolder.format;
					// An unchanged format is ignored; a new one refills codecData and is written
					// to the engine with time Long.MAX_VALUE.
					if (!this.format.equals(this.formatHolder.format)) {
						String s = this.getClass().getSimpleName();
						String s3 = "render() BSS oldFormat: " + this.format + " newFormat: " + this.formatHolder.format;
						this.setInputFormat(this.formatHolder.format);
						this.eventDispatcher.inputFormatChanged(this.format, null);
						this.audioRenderer.writeBufferWithTime(this.codecData,
								(this.format.encoderDelay > 0) ? this.format.encoderDelay : 0,
								(this.format.encoderPadding > 0) ? this.format.encoderPadding : 0,
								Long.MAX_VALUE);
					}

					continue;
				}
				// A sample or end-of-stream marker was read into the slot; feedBuffer passes it on
				// and the loop moves to the next slot.
				case -4:
					this.feedBuffer(decodedBuffer);
					break;
				// Nothing is available yet, so render waits for its next call.
				case -3: {
					String cls0 = this.getClass().getSimpleName();

					long startTime = this.playbackPosition.get() / 1000L;
					return;
				}
				// This result, like any unlisted one, just repeats the loop.
				case -1: {
					String cls0 = this.getClass().getSimpleName();

					long startTime = this.playbackPosition.get() / 1000L;
					break;
				}
			}
		}
	}

	@Override
	public boolean isReady() {
		// Ready while the engine still holds data to play, or when a format is known and the
		// source has data.
		boolean ready = this.audioRenderer.hasPendingData();

		boolean isReady = this.format != null;
		boolean isSourceReady = this.isSourceReady();
		return ready || (isReady && isSourceReady);
	}

	@Override
	public boolean isEnded() {
		// Ended only once the last input has been fed and the engine has then reported a flush.
		return this.inputEnded && this.readyForOutput.get();
	}

	@Override
	public long getPositionUs() {
		return this.playbackPosition.get();
	}

	/**
	 * Stores the format and packs its initialization arrays back to back into codecData. For
	 * example, arrays of 2 and 5 bytes leave position 7.
	 */
	private void setInputFormat(Format format) {
		this.format = format;

		String drmType = this.format.id;
		String mimeType = this.format.containerMimeType;
		String mimeType1 = this.format.sampleMimeType;
		String mimeType2 = this.format.codecs;

		int drmSchemeDataSize = this.format.maxInputSize;

		int buffSize = this.format.encoderDelay;
		int buffCount = this.format.encoderPadding;

		// Clearing drops the previous format's bytes; more than 64 bytes in total make put throw
		// BufferOverflowException.
		this.codecData.clear();
		for (byte[] csd : this.format.initializationData) {
			this.codecData.put(csd);
		}

		int byteLen = this.codecData.position();
		for (int i = 0; i < byteLen; i++) {
			byte b = this.codecData.get(i);
			String.format("%02x", b);
		}
	}

	@Override
	public void onUnderrun(int input_buffer_index) {
		// The slot index is posted rather than handled here, so the slot is freed on the handler's
		// looper.
		Message msg = this.handler.obtainMessage(MSG_UNDERRUN, input_buffer_index, 0);
		this.handler.sendMessage(msg);
	}

	@Override
	public void onFlushed() {
		// Only a flush after input has ended marks output complete; earlier flushes change
		// nothing.
		if (this.inputEnded) {
			this.readyForOutput.set(true);
		}
	}

	@Override
	public void onPositionUpdated(long newPlaybackPos) {
		// Once the stream has ended, position updates are ignored and the clock stays frozen.
		if (this.inputEnded && this.readyForOutput.get()) {
			return;
		}

		// New playback position should always been equal or greater than current playback position
		long oldPlaybackPos = this.playbackPosition.get();
		// A lower position is still applied, but it is logged once and the old value is kept. For
		// example, going from 5000000 to 4000000 stores 5000000 in previousPosition and sets the
		// clock to 4000000.
		if (newPlaybackPos < oldPlaybackPos) {
			if (!this.positionWarned) {
				//this is error
				String msg = "updatePlaybackPosition() ERROR oldPlaybackPos: " + oldPlaybackPos + " newPlaybackPos: " + newPlaybackPos;
				this.logError(msg);
				this.positionWarned = true;
			}
			this.previousPosition = oldPlaybackPos;
		}

		this.playbackPosition.set(newPlaybackPos);
	}

	@Override
	public void onError(int input_buffer_index, String error, int errorCode) {
		// arg1 holds the buffer index, arg2 the code and obj the message text.
		Message msg = this.handler.obtainMessage(MSG_ERROR, input_buffer_index, errorCode, error);
		this.handler.sendMessage(msg);
	}

	private void throwPendingError() {
		if (!this.errorRaised) {
			if (this.pendingError != null) {
				this.errorRaised = true;
				throw sneakyThrow(this.pendingError);
			}
		}
	}

	/**
	 * Null, 0 and -2 pass. Any other code creates and throws a decoding-failed error, but only
	 * when no error is pending or has been raised; otherwise the result is dropped.
	 */
	private void checkEngineError(SVError renderError) {
		if (renderError != null
				&& renderError.errorCode() != 0
				&& renderError.errorCode() != -2) {
			if (!this.errorRaised) {
				if (this.pendingError == null) {
					this.errorRaised = true;
					this.pendingError = createRendererException(new RuntimeException(renderError.errorDescription()), this.format, PlaybackException.ERROR_CODE_DECODING_FAILED);
					throw sneakyThrow(this.pendingError);
				}
			}
		}
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original Throwable is rethrown unchanged.
		// The RuntimeException return type only lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}

	private ExoPlaybackException createRenderError(String message, int errorCode, int extra) {
		Exception exception;
		// Codes -20 through -28 become a PlaybackStateException holding extra. Any other code
		// becomes a DecoderException with the message, code and extra, and both are wrapped as
		// decoding failures of the current format.
		switch (errorCode) {
			case -28:
			case -27:
			case -26:
			case -25:
			case -24:
			case -23:
			case -22:
			case -21:
			case -20:
				exception = new PlaybackStateException(extra);
				break;
			default:
				exception = new DecoderException(message, errorCode, extra);
		}

		ExoPlaybackException error = createRendererException(exception, this.format, PlaybackException.ERROR_CODE_DECODING_FAILED);
		return error;
	}

	private static class RenderException extends Exception {
		RenderException(String detailMessage) {
			super(detailMessage);
		}
	}

	private void logError (String msg) {
		Exception exception = new RenderException(msg);
	}

	/**
	 * Hands a filled slot to the engine. An end-of-stream buffer sets inputEnded and is still
	 * written with is_last true. A decode-only buffer is cleared and dropped without advancing
	 * bufferIndex, so the same slot is read again.
	 */
	private void feedBuffer(RenderBuffer decodedBuffer) {
		if (decodedBuffer.getBuffer().isEndOfStream()) {	// End of stream
			String s = this.getClass().getSimpleName();
			long bytesOffset = decodedBuffer.getBuffer().data.position();
			this.inputEnded = true;
		} else if (decodedBuffer.getBuffer().isDecodeOnly()) {
			long startTime = decodedBuffer.getBuffer().timeUs / 1000L;
			int bufferIdx = this.stats.queuedInputBufferCount;
			long bytesOffset = decodedBuffer.getBuffer().data.position();
			decodedBuffer.setReady(false);
			decodedBuffer.getBuffer().clear();
			return;
		}

		// Keys are sent only when they are not equal to the last ones, so a run of samples with
		// equal keys causes one setCipherKeys call.
		if ((this.cryptoInfo == null) ||
				(this.cryptoInfo != null && !this.cryptoInfo.equals(decodedBuffer.getBuffer().keys))) {

			this.cryptoInfo = new SampleKeys(decodedBuffer.getBuffer().keys);
			int ctype = this.cryptoInfo.protectionType;
			// Type 3 sends both key arrays, types 2 and 6 send keyData with an empty second array,
			// and types 5 and 7 send keyData with null. Other types send nothing.
			if (this.cryptoInfo.protectionType == 3) {
				this.audioRenderer.setCipherKeys(this.cryptoInfo.protectionType, this.cryptoInfo.keyData, this.cryptoInfo.extraKeyData);
			} else if (this.cryptoInfo.protectionType == 2 ||
					this.cryptoInfo.protectionType == 6) {
				this.audioRenderer.setCipherKeys(this.cryptoInfo.protectionType, this.cryptoInfo.keyData, new byte[0]);
			} else if (this.cryptoInfo.protectionType == 5 ||
					this.cryptoInfo.protectionType == 7) {
				int sz = (this.cryptoInfo.keyData != null) ? this.cryptoInfo.keyData.length : 0;
				this.audioRenderer.setCipherKeys(this.cryptoInfo.protectionType, this.cryptoInfo.keyData, null);
			}
		}

		long startTime;
		// The incremented count is the frame number, so the first buffer after onDisabled is frame
		// 1.
		this.stats.queuedInputBufferCount++;
		startTime = decodedBuffer.getBuffer().timeUs / 1000L;
		int bufferIdx = (int)this.stats.queuedInputBufferCount;
		long bytesOffset = decodedBuffer.getBuffer().data.position();
		// Marked busy before the write, so this slot is not refilled until the engine's underrun
		// for its index frees it.
		decodedBuffer.setReady(true);
		int bytesWritten = this.audioRenderer.writeFrames(this.bufferIndex,
															decodedBuffer.getBuffer().timeUs,
															this.stats.queuedInputBufferCount,
															decodedBuffer.getBuffer().data,
															this.inputEnded);
		bytesOffset = decodedBuffer.getBuffer().data.position();
		// The index advances whether or not the engine took any bytes, for example from 4 to (4 +
		// 1) % 5 = 0.
		if (bytesWritten != 0) {
			this.bufferIndex = (this.bufferIndex + 1) % MAX_DECODED_BUFFERS;
			return;
		} else {
			startTime = decodedBuffer.getBuffer().timeUs;
			bufferIdx = (int)this.stats.queuedInputBufferCount;
			bytesOffset = decodedBuffer.getBuffer().data.position();
			this.bufferIndex = (this.bufferIndex + 1) % MAX_DECODED_BUFFERS;
		}
	}
}
