package com.apple.android.music.playback.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.a.a.a.d_2;
import com.a.a.a.j_2;
import com.a.a.a.k_2;
import com.a.a.a.q;
import com.apple.android.music.playback.model.DecoderException;
import com.apple.android.music.playback.model.PlaybackStateException;
import com.apple.android.music.renderer.javanative.SVError;
import com.apple.android.music.renderer.javanative.SVOpenSLESEngine.SVOpenSLESEnginePtr;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class AudioTrackRenderer extends com.a.a.a.a_2 implements Handler.Callback, com.a.a.a.k.e, RenderCallback {
	private static final String TAG = AudioTrackRenderer.class.getSimpleName();
	private static final int MSG_SET_VOLUME = 2;
	private static final int MSG_UNDERRUN = 1;
	private static final int	MSG_ERROR = 3;
	/**
	 * Computed once for 44.1 kHz, stereo, 16-bit PCM, the same parameters used to build the
	 * AudioTrack.
	 */
	private static final int MIN_BUFFER_SIZE = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

	/**
	 * Size of the ring of decode buffers; bufferIndex cycles 0..4.
	 */
	private static final int	MAX_DECODED_BUFFERS = 5;

	WeakReference<SVOpenSLESEnginePtr> enginePtrRef;
	private Handler handler;
	private com.a.a.a.a.e.a eventDispatcher;

	private AudioTrack audioTrack;
	private j_2 format;
	private final k_2 formatHolder;
	private com.apple.android.music.playback.audio.AudioEngine audioRenderer;
	private AtomicLong playbackPosition;
	private long previousPosition;
	private boolean positionWarned;

	private ByteBuffer codecData;
	private final com.a.a.a.b.f inputBuffer;
	private com.a.a.a.b.e stats;
	private com.a.a.a.b.a cryptoInfo;
	private d_2 pendingError;
	private boolean errorRaised;

	private ArrayList<RenderBuffer> buffers;
	private int bufferIndex;
	private AtomicBoolean readyForOutput;
	private boolean inputEnded;

	public AudioTrackRenderer(Handler eventHandler, com.a.a.a.a.e eventListener, SVOpenSLESEnginePtr openSLESEngine) {
		super(1);
		this.eventDispatcher = new com.a.a.a.a.e.a(eventHandler, eventListener);
		this.playbackPosition = new AtomicLong();
		this.formatHolder = new k_2();
		// Codec-specific data is copied here; 64 bytes is the limit, a larger total overflows the
		// put.
		this.codecData = ByteBuffer.allocateDirect(64);

		this.buffers = new ArrayList<RenderBuffer>(MAX_DECODED_BUFFERS);
		for (int i = 0; i < MAX_DECODED_BUFFERS; ++i) {
			// Each slot's decode buffer is created with a size of 5760.
			this.buffers.add(i, new RenderBuffer(5760));
		}
		this.bufferIndex = 0;

		this.inputBuffer = new com.a.a.a.b.f(0);
		this.stats = new com.a.a.a.b.e();
		this.inputEnded = false;
		this.readyForOutput = new AtomicBoolean();

		this.enginePtrRef = new WeakReference<SVOpenSLESEnginePtr>(openSLESEngine);
		// The engine is created here and again in the enable step only when this field is null.
		this.audioRenderer = AudioEngineFactory.create(openSLESEngine);	// factory only creates FuseAudioRendererWrapper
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
		switch (msg.what) {
			// Engine callbacks arrive on another thread and are posted here, so the ring buffer is
			// only touched on the handler's looper.
			case MSG_UNDERRUN:
				int bufferIdx = msg.arg1;
        /*
          Resets the decodedBuffer 'ready' flag to false so the buffer can receive new data.
         */
				decodedBuffer = this.buffers.get(bufferIdx);
				decodedBuffer.setReady(false);
				decodedBuffer.getBuffer().a();

				return true;
			// The error is stored and thrown on the next renderer call via throwPendingError.
			case MSG_ERROR:
				this.pendingError = createRenderError((String)msg.obj, msg.arg1, msg.arg2);
				return true;
			default:
				return false;
		}
	}

	@Override
	public int a(j_2 format) {
		String drmType = format.a;

		String mimeType = format.f;
		String mimeType1 = format.f;
		String mimeType2 = format.e;
		String mimeType3 = format.c;

		throwPendingError();

		int result = 0;

		// Returns 4 only for "audio/mp4a-latm"; every other format yields 0.
		if (com.a.a.a.k.f.a(format.f) && "audio/mp4a-latm".equals(format.f))
			result = 4;

		Integer.toBinaryString(result);
		return result;
	}

    @Override
    public q i() {
		return q.a;
    }

	@Override
	public q a(q caps) {
		return null;
	}

	@Override
	public com.a.a.a.k.e g() {
		return this;
	}

	@Override
	protected void a(boolean joining) throws d_2 {
		throwPendingError();

		if (this.handler == null) {
			// The handler is bound to the calling thread's looper, so engine callbacks are
			// processed on this thread.
			this.handler = new Handler(Looper.myLooper(), this);
		}

		if (this.audioTrack == null) {
			this.audioTrack =  new AudioTrack(
					AudioManager.STREAM_MUSIC,
					44100,
					AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT,
					MIN_BUFFER_SIZE,
					AudioTrack.MODE_STREAM
			);
		}

		if (this.audioRenderer == null) {
			SVOpenSLESEnginePtr audioEngine = enginePtrRef.get();
			if (audioEngine == null || audioEngine.get() == null) {
				// The engine is held weakly; if it has been collected, enabling fails with a
				// renderer error.
				throw d_2.a(new RuntimeException("invalid openSLESEngine"), this.A());
			} else {
				audioRenderer = AudioEngineFactory.create(audioEngine);
				audioRenderer.setRenderCallback(this);
			}
		}
	}

	@Override
	protected void a(j_2[] formats, long timeUs) {
		String s = "onStreamChanged() format: " + formats[0];
		throwPendingError();

		this.setInputFormat(formats[0]);
		this.formatHolder.a = this.format;

		this.inputEnded = false;
		this.readyForOutput.set(false);
		this.positionWarned = false;
		this.cryptoInfo = null;

		if (this.audioRenderer != null) {
			// State 0 means the engine needs initBuffer; otherwise the new codec data is queued
			// with the stream start time.
			if (this.audioRenderer.getState() == 0) {
				SVError error = this.audioRenderer.initBuffer(this.codecData,
						(this.format.u > 0) ? this.format.u : 0,
						(this.format.v > 0) ? this.format.v : 0);
				// A null error also lands here; error.errorDescription() is then called on null.
				if (error == null || error.errorCode() != 0) {
					this.pendingError = d_2.a(new RuntimeException(error.errorDescription()), this.A());
					throwPendingError();
				}
			} else {
				this.audioRenderer.writeBufferWithTime(this.codecData,
						(this.format.u > 0) ? this.format.u : 0,
						(this.format.v > 0) ? this.format.v : 0,
						timeUs);
			}
		}
	}

	@Override
	public void a(int what, Object object) {
		String s;
		if (what == MSG_SET_VOLUME) {
			Float v = (Float)object;
			s = "handleMessage() MSG_SET_VOLUME: " + v.floatValue();
			this.audioRenderer.setVolume(v.floatValue());
		}

		this.throwPendingError();
	}

	@Override
	protected void a(long positionUs, boolean joining) {

		throwPendingError();

		// After a seek the position starts from the seek time, and the backward-position warning
		// is reset.
		this.playbackPosition.set(positionUs);
		this.previousPosition = 0;
		this.positionWarned = false;

		checkEngineError(this.audioRenderer.seek(positionUs));
	}

	@Override
	protected void b() {
		this.throwPendingError();

		this.inputEnded = false;
		this.readyForOutput.set(false);
		this.positionWarned = false;
		// The engine is started before the AudioTrack; an IllegalStateException from the track is
		// ignored.
		checkEngineError(this.audioRenderer.play());
		if (this.audioTrack != null) {
			try {
				this.audioTrack.play();
			} catch (IllegalStateException ex) {
			}
		}
	}

	@Override
	protected void c() {
		this.positionWarned = false;
		throwPendingError();
		checkEngineError(this.audioRenderer.pause());
		if (this.audioTrack != null) {
			try {
				this.audioTrack.pause();
			} catch (IllegalStateException ex) {
			}
		}
	}

	@Override
	protected void d() {
		// Clears the frame counter so frame numbers restart from 1 on the next stream.
		this.stats.c = 0;
		this.cryptoInfo = null;
		this.pendingError = null;
		this.errorRaised = false;

		this.audioRenderer.release();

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

		// Drops queued underrun and error messages so none run against the cleared buffers.
		handler.removeCallbacksAndMessages(null);
		this.handler = null;

		this.previousPosition = 0;
		this.playbackPosition.set(0);
	}

	@Override
	public void a(long positionUs, long elapsedRealtimeUs) {

		// Loops until the current ring slot is still in use, the source has nothing, or input has
		// ended.
		while(true) {
			this.throwPendingError();
			if (this.inputEnded) {
				return;
			}

			// No format yet: reads with formatRequired true; -5 means a format arrived, -4 means a
			// buffer arrived first, which must be end of stream.
			if (this.format == null) {
				this.inputBuffer.a();
				int result = super.a(this.formatHolder, this.inputBuffer, true);
				if (result == -5) {
					String s = "render() RESULT_FORMAT_READ new inputFormat: " + this.formatHolder.a;
					this.setInputFormat(this.formatHolder.a);
					this.eventDispatcher.a(this.format);
					continue;
				} else if (result == -4) {
					com.a.a.a.k.a.b(this.inputBuffer.c());
					this.inputEnded = true;
				}
				return;
			}

			RenderBuffer decodedBuffer = this.buffers.get(this.bufferIndex);
			// The slot still holds data the engine has not consumed, so decoding stops until an
			// underrun clears it.
			if (decodedBuffer.isReady()) {
				break;
			}

			int result = a(this.formatHolder, decodedBuffer.getBuffer(), false);
			switch (result) {
				case -5: {
					String cls0 = this.getClass().getSimpleName();
					String f = "render() RESULT_FORMAT_READ format: " + this.formatHolder.a;
					// A mid-stream format change sends new codec data with start time
					// Long.MAX_VALUE.
					if (!this.format.equals(this.formatHolder.a)) {
						String s = this.getClass().getSimpleName();
						String s3 = "render() BSS oldFormat: " + this.format + " newFormat: " + this.formatHolder.a;
						this.setInputFormat(this.formatHolder.a);
						this.eventDispatcher.a(this.format);
						this.audioRenderer.writeBufferWithTime(this.codecData,
								(this.format.u > 0) ? this.format.u : 0,
								(this.format.v > 0) ? this.format.v : 0,
								Long.MAX_VALUE);
					}

					continue;
				}
				case -4:
					this.feedBuffer(decodedBuffer);
					break;
				// -3 means nothing is available from the source now, so render returns.
				case -3: {
					String cls0 = this.getClass().getSimpleName();

					long startTime = this.playbackPosition.get() / 1000L;
					return;
				}
				case -1: {
					String cls0 = this.getClass().getSimpleName();

					long startTime = this.playbackPosition.get() / 1000L;
					break;
				}
			}
		}
	}

	@Override
	public boolean e() {
		boolean ready = this.audioRenderer.hasPendingData();

		boolean isReady = this.format != null;
		boolean isSourceReady = this.B();
		// Ready when the engine still holds data, or when a format is known and the source reports
		// ready.
		return ready || (isReady && isSourceReady);
	}

	@Override
	public boolean f() {
		// Ended only once input has hit end of stream and the engine has reported a flush after
		// that.
		return this.inputEnded && this.readyForOutput.get();
	}

	@Override
	public long h() {
		return this.playbackPosition.get();
	}

	private void setInputFormat(j_2 format) {
		this.format = format;

		String drmType = this.format.a;
		String mimeType = this.format.e;
		String mimeType1 = this.format.f;
		String mimeType2 = this.format.c;

		int drmSchemeDataSize = this.format.g;

		int buffSize = this.format.u;
		int buffCount = this.format.v;

		// Concatenates every codec-specific data array, in order, into codecData; position ends at
		// the total length.
		this.codecData.clear();
		for (byte[] csd : this.format.h) {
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
		// Runs on the engine's thread; arg1 carries the slot index to free.
		Message msg = this.handler.obtainMessage(MSG_UNDERRUN, input_buffer_index, 0);
		this.handler.sendMessage(msg);
	}

	@Override
	public void onFlushed() {
		// A flush only counts as output finished when it comes after end of input.
		if (this.inputEnded) {
			this.readyForOutput.set(true);
		}
	}

	@Override
	public void onPositionUpdated(long newPlaybackPos) {
		// Once output has finished, later position updates are ignored.
		if (this.inputEnded && this.readyForOutput.get()) {
			return;
		}

		// New playback position should always been equal or greater than current playback position
		long oldPlaybackPos = this.playbackPosition.get();
		// A backward position is logged once until the next seek, play or pause, but is still
		// stored.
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
		Message msg = this.handler.obtainMessage(MSG_ERROR, input_buffer_index, errorCode, error);
		this.handler.sendMessage(msg);
	}

	private void throwPendingError() {
		// Each pending error is thrown at most once; errorRaised stays set until disable clears
		// it.
		if (!this.errorRaised) {
			if (this.pendingError != null) {
				this.errorRaised = true;
				throw sneakyThrow(this.pendingError);
			}
		}
	}

	private void checkEngineError(SVError renderError) {
		if (renderError != null
				&& renderError.errorCode() != 0
				&& renderError.errorCode() != -2) {
			if (!this.errorRaised) {
				if (this.pendingError == null) {
					this.errorRaised = true;
					this.pendingError = d_2.a(new RuntimeException(renderError.errorDescription()), this.A());
					throw sneakyThrow(this.pendingError);
				}
			}
		}
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The generic cast lets a checked exception escape methods that do not declare it.
		throw (T) thrown;
	}

	private d_2 createRenderError(String what, int errorCode, int extra) {
		Exception exception;
		switch (errorCode) {
			// Codes -20 to -28 become a PlaybackStateException carrying only extra; other codes
			// become a DecoderException.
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
				exception = new DecoderException(what, errorCode, extra);
		}

		d_2 error = d_2.a(exception, this.A());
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

	private void feedBuffer(RenderBuffer decodedBuffer) {
		// End of stream sets inputEnded but still writes the buffer, passing is_last true to the
		// engine.
		if (decodedBuffer.getBuffer().c()) {	// End of stream
			String s = this.getClass().getSimpleName();
			long bytesOffset = decodedBuffer.getBuffer().c.position();
			this.inputEnded = true;
		} else if (decodedBuffer.getBuffer().b_()) {
			long startTime = decodedBuffer.getBuffer().d / 1000L;
			int bufferIdx = this.stats.c;
			long bytesOffset = decodedBuffer.getBuffer().c.position();
			decodedBuffer.setReady(false);
			decodedBuffer.getBuffer().a();
			return;
		}

		// Cipher keys are sent only when the crypto info differs from the last one sent, so equal
		// infos are not resent per buffer.
		if ((this.cryptoInfo == null) ||
				(this.cryptoInfo != null && !this.cryptoInfo.equals(decodedBuffer.getBuffer().b))) {

			this.cryptoInfo = new com.a.a.a.b.a(decodedBuffer.getBuffer().b);
			int ctype = this.cryptoInfo.c;
			// Type 3 passes key and IV; types 2 and 6 pass an empty IV; types 5 and 7 pass a null
			// IV; any other type sends no keys.
			if (this.cryptoInfo.c == 3) {
				this.audioRenderer.setCipherKeys(this.cryptoInfo.c, this.cryptoInfo.a, this.cryptoInfo.b);
			} else if (this.cryptoInfo.c == 2 ||
					this.cryptoInfo.c == 6) {
				this.audioRenderer.setCipherKeys(this.cryptoInfo.c, this.cryptoInfo.a, new byte[0]);
			} else if (this.cryptoInfo.c == 5 ||
					this.cryptoInfo.c == 7) {
				int sz = (this.cryptoInfo.a != null) ? this.cryptoInfo.a.length : 0;
				this.audioRenderer.setCipherKeys(this.cryptoInfo.c, this.cryptoInfo.a, null);
			}
		}

		long startTime;
		// Frame numbers start at 1 after each disable, e.g. the first buffer fed is frame 1.
		this.stats.c++;
		startTime = decodedBuffer.getBuffer().d / 1000L;
		int bufferIdx = (int)this.stats.c;
		long bytesOffset = decodedBuffer.getBuffer().c.position();
		// The slot is marked in use before the write, so an underrun raised during writeFrames is
		// not lost.
		decodedBuffer.setReady(true);
		int bytesWritten = this.audioRenderer.writeFrames(this.bufferIndex,
															decodedBuffer.getBuffer().d,
															this.stats.c,
															decodedBuffer.getBuffer().c,
															this.inputEnded);
		bytesOffset = decodedBuffer.getBuffer().c.position();
		if (bytesWritten != 0) {
			// The ring advances whether or not bytes were written, e.g. index 4 wraps to 0.
			this.bufferIndex = (this.bufferIndex + 1) % MAX_DECODED_BUFFERS;
			return;
		} else {
			startTime = decodedBuffer.getBuffer().d;
			bufferIdx = (int)this.stats.c;
			bytesOffset = decodedBuffer.getBuffer().c.position();
			this.bufferIndex = (this.bufferIndex + 1) % MAX_DECODED_BUFFERS;
		}
	}
}
