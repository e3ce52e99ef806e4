/*
 * Plays AAC audio tracks through a native decoder and an ExoPlayer audio sink, and also serves as
 * the playback clock. render() reads compressed samples into a ring of five render buffers and
 * hands each one to the native decoder. It then drains decoded PCM from eight direct codec buffers
 * into the sink. The decoder calls back through onUnderrun(int) and onError, which post messages
 * to a Handler on the renderer's looper, so freeing buffers and recording errors happen on that
 * thread. Errors are stored in pendingError and thrown at the next maybeThrowPendingError check. A
 * mid-stream format change sets reinitPending, and render() rebuilds the decoder and sink once the
 * old stream has drained. The expected order is onEnabled, onStreamChanged, onStarted/onStopped,
 * then onDisabled, which resets all state.
 */
package com.apple.android.music.playback.audio;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.apple.android.music.playback.model.DecoderException;
import com.apple.android.music.playback.model.PlaybackStateException;
import com.apple.android.music.playback.model.RendererException;
import com.apple.android.music.playback.format.ItemComparisons;
import com.apple.android.music.renderer.AudioDecoderRenderer;
import com.apple.android.music.renderer.javanative.SVBuffer;
import com.apple.android.music.renderer.javanative.SVError;
import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.MediaClock;
import com.google.android.exoplayer2.util.MimeTypes;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Acts as an ExoPlayer renderer, the Handler callback for decoder messages, the sink's listener,
 * the media clock and the native decoder's render callback all at once, so every one of these
 * roles shares the fields below.
 */
public class NativeAudioRenderer extends BaseRenderer implements Handler.Callback, AudioSink.Listener, MediaClock, RenderCallback {
    private static final String TAG = NativeAudioRenderer.class.getSimpleName();
    private static final int MSG_NEW_BUFFER_AVAILABLE = 1;
    private static final int MSG_ERROR = 3;
    private static final int MSG_SET_VOLUME = 2;
    /**
     * Size of the render-buffer ring; outputIndex wraps modulo this value, and the decoder hands a
     * slot back by passing this same index to onUnderrun(int).
     */
    private static final int MAX_OUTPUT_BUFFERS = 5;
    /**
     * Used both in the byte-size math of allocateCodecBuffers and as the PCM encoding value passed
     * to the sink in configureAudioTrack.
     */
    private static final int BYTES_PER_SAMPLE = 2;
    /**
     * Target amount of decoded audio, in milliseconds, that each codec output buffer is sized to
     * hold.
     */
    private static final int CONSTANT_LATENCY_MS = 50;

    /**
     * Native decoder.
     */
    private AudioRenderer nativeDecoder;

    /**
     * Audio sink.
     */
    private AudioSink audioSink;

    /**
     * Kept so that onEnabled can build a new sink with the same capabilities if none exists.
     */
    private AudioCapabilities audioCapabilities;

    /**
     * Created in onEnabled on the enabling thread's looper and set to null in onDisabled; both
     * native callbacks post through it.
     */
    private Handler handler;
    /**
     * Sends input-format-change events to the listener given to the constructor, on that
     * listener's handler.
     */
    private AudioRendererEventListener.EventDispatcher eventDispatcher;
    /**
     * playback position in microseconds
     */
    private long positionUs;
    /**
     * Shared by every readSource call; setOutputFormat also writes the current format back into
     * it.
     */
    private final FormatHolder formatHolder;

    /**
     * Holds the concatenated initialization data of the current format, filled by setCodecData and
     * passed to the decoder by initBuffer and enqueueConfigChange; more than 64 bytes in total
     * makes put throw BufferOverflowException.
     */
    private ByteBuffer scratchBuffer;

    /**
     * Eight direct buffers that receive decoded PCM; an SVBuffer's id() is an index into this
     * list.
     */
    private ArrayList<ByteBuffer> codecBuffers;
    /**
     * Input slots; a slot marked ready belongs to the decoder until onUnderrun(index) clears it,
     * and render() stops reading when the next slot is still marked ready.
     */
    private ArrayList<RenderBuffer> outputBuffers;
    /**
     * Ring slot that the next sample is read into.
     */
    private int outputIndex;
    /**
     * Index of the codec buffer being written to the sink, or -1 when no partly written buffer is
     * waiting.
     */
    private int pendingBufferId;
    private long pendingTimestamp;

    /**
     * Used only for the format-only read that render() makes while currentFormat is null.
     */
    private final DecoderInputBuffer inputBuffer;
    /**
     * Only queuedInputBufferCount is used, as a running sequence number passed to writeFrames.
     */
    private DecoderCounters decoderCounters;

    private Format currentFormat;
    /**
     * Keys last sent to the decoder; cipher keys are sent again only when a sample's keys differ
     * from these.
     */
    private SampleKeys lastProtection;

    /**
     * Set once an end-of-stream sample has been queued, or when the format-only read hits end of
     * stream; it stops the input loop.
     */
    private boolean outputStreamEnded;
    /**
     * Copied from the EOS flag of the last decoded buffer taken from the decoder.
     */
    private boolean inputStreamEnded;
    /**
     * Set when a new format has been queued as a config change; render() rebuilds the decoder only
     * once reinitReady is also true and the sink has no pending data.
     */
    private boolean reinitPending;
    private boolean reinitReady;
    private int audioSessionId;
    /**
     * Error waiting to be thrown on the playback thread; together with errorThrown it makes each
     * stored error throw once, until onDisabled clears both.
     */
    private ExoPlaybackException pendingError;
    private boolean errorThrown;
    /**
     * When true, the next sink position is taken as is, even if it is earlier than positionUs, as
     * it is after a seek.
     */
    private boolean positionUpdatePending;
    /**
     * Cache of the decoder's output format, filled by allocateCodecBuffers; the zero values force
     * buffer allocation on the first check.
     */
    private int sampleRate, channelCount, outputFormatCode, framesPerPacket;

    public NativeAudioRenderer(AudioCapabilities audioCaps, int audioSessionId, Handler eventHandler, AudioRendererEventListener eventListener) {
        // Track type 1 is ExoPlayer's audio track type.
        super(1);
        eventDispatcher = new AudioRendererEventListener.EventDispatcher(eventHandler, eventListener);
        positionUs = 0;
        formatHolder = new FormatHolder();
        scratchBuffer = ByteBuffer.allocateDirect(64);
        outputBuffers = new ArrayList<>(MAX_OUTPUT_BUFFERS);
        // create buffers
        for (int i = 0; i < MAX_OUTPUT_BUFFERS; i++) {
            outputBuffers.add(i, new RenderBuffer(5760));
        }
        outputIndex = 0;

        inputBuffer = new DecoderInputBuffer(0);
        decoderCounters = new DecoderCounters();

        outputStreamEnded = false;
        inputStreamEnded = false;
        reinitPending = false;
        reinitReady = false;
        nativeDecoder = new AudioDecoderRenderer();
        nativeDecoder.setRenderCallback(this);
        lastProtection = null;
        this.audioSessionId = audioSessionId;
        // Built with an empty array of extra audio processors and with this renderer as its
        // listener, so sink underruns reach onUnderrun(int, long, long).
        audioSink = new DefaultAudioSink.Builder().setAudioCapabilities(audioCaps).setAudioProcessors(new AudioProcessor[0]).build();
        audioSink.setListener(this);
        audioSink.setAudioSessionId(this.audioSessionId);
        audioCapabilities = audioCaps;

        pendingError = null;
        errorThrown = false;
        codecBuffers = new ArrayList<>(8);
        pendingBufferId = -1;
        pendingTimestamp = 0;
        positionUpdatePending = false;

        sampleRate = 0;
        channelCount = 0;
        outputFormatCode = 0;
        framesPerPacket = 0;
    }

    /**
     * Render callback: the render buffer at the given index can be reused.
     */
    @Override
    public void onUnderrun(int index) {
        // Posting instead of touching the slot here moves the release onto the handler's looper,
        // which is where render() reads the ready flags.
        Message msg = handler.obtainMessage(MSG_NEW_BUFFER_AVAILABLE, index,0);
        handler.sendMessage(msg);
    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
    }

    @Override
    public void onPositionDiscontinuity() {
        boolean reinit = reinitPending;
    }

    @Override
    public void onUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        // When the sink runs dry while a config change is waiting, the old stream has played out,
        // so render() may now rebuild the decoder.
        if(reinitPending) {
            reinitReady = true;
        }
    }

    /**
     * Handler callback.
     */
    @Override
    public boolean handleMessage(Message message) {
        // MSG_NEW_BUFFER_AVAILABLE frees a ring slot for reuse; MSG_ERROR turns the native error
        // into an exception but only stores it, and the next maybeThrowPendingError call throws
        // it. Other message codes return false.
        switch (message.what) {
            case MSG_NEW_BUFFER_AVAILABLE: {
                int outputBufferIndex = message.arg1;
                RenderBuffer renderBuffer = outputBuffers.get(outputBufferIndex);
                renderBuffer.setReady(false);
                renderBuffer.getBuffer().clear();
                return true;
            }
            case MSG_ERROR: {
                int what = message.arg1;
                int error = message.arg2;
                String errorDescription = (String) message.obj;
                pendingError = createDecodeError(errorDescription, what, error);
                return true;
            }
        }
        return false;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public int supportsFormat(Format format) {
        String id = format.id;
        String label = format.containerMimeType;
        String sampleMimeType = format.sampleMimeType;
        String drmInitData = format.codecs;
        // A stored error can surface from here as well, since this check runs before any format
        // inspection.
        maybeThrowPendingError();
        int bits = 0;
        boolean audioSupported = MimeTypes.isAudio(sampleMimeType);
        boolean isAac = "audio/mp4a-latm".equals(format.sampleMimeType);
        // only AAC audio is handled
        if (audioSupported && isAac) {
            // Value 4 is ExoPlayer's FORMAT_HANDLED; any non-AAC or non-audio format returns 0,
            // which means unsupported type.
            bits = 1 << 2;
        }
        Integer.toBinaryString(bits);
        return bits;
    }

    @Override
    protected void onEnabled(boolean isEncrypted, boolean mayRenderStartOfStream) {
        maybeThrowPendingError();
        if (handler == null) {
            // The handler is bound to the looper of the thread that enables the renderer, and
            // native callbacks are later delivered on that thread.
            handler = new Handler(Looper.myLooper(), this);
        }
        if (nativeDecoder == null) {
            nativeDecoder = new AudioDecoderRenderer();
            nativeDecoder.setRenderCallback(this);
        }
        if (audioSink == null) {
            audioSink = new DefaultAudioSink.Builder().setAudioCapabilities(audioCapabilities).setAudioProcessors(new AudioProcessor[0]).build();
            audioSink.setListener(this);
        }
        audioSink.setAudioSessionId(getAudioSessionId());
    }

    @Override
    protected void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs) {
        long startTimeMs = offsetUs / 1000;
        String message = "onStreamChanged() format: " + formats[0];
        maybeThrowPendingError();
        outputStreamEnded = false;
        inputStreamEnded = false;
        lastProtection = null;
        // set the codec data
        setCodecData(formats[0]);

        if (nativeDecoder != null) {
            initAudioCodec(formats[0]);
        }

        if (audioSink != null) {
            configureAudioTrack(formats[0]);
            audioSink.setAudioSessionId(getAudioSessionId());
        }

        setOutputFormat(formats[0]);
    }

    /**
     * The arrays are written one after another; afterward the buffer's position equals their total
     * length and is left there, without a flip.
     */
    private void setCodecData(Format format) {
        ((Buffer) scratchBuffer).clear();
        for (byte[] bytes : format.initializationData) {
            scratchBuffer.put(bytes);
        }
        int length = scratchBuffer.position();

        for (int i = 0; i < length; i++) {
            String.format("%02x", scratchBuffer.get(i));
        }
    }

    private void initAudioCodec(Format format) {
        if (format != null && format.maxInputSize > 5760) {
            int maxInputSize = format.maxInputSize;
        }

        // open the codec
        if (nativeDecoder.getState() == 0) {
            SVError svError = nativeDecoder.initBuffer(scratchBuffer);
            // A null error means there was no native decoder to initialize, a failure as well.
            if (svError == null || svError.errorCode() != 0) {
                // The error is thrown at once, so a failed init never reaches buffer allocation.
                pendingError = createRendererException(new RuntimeException(svError != null ? svError.errorDescription() : "no native decoder"), currentFormat, PlaybackException.ERROR_CODE_DECODING_FAILED);
                maybeThrowPendingError();
            }
            if (outputFormatChanged()) {
                // The new buffers are given to the decoder before they replace the old list, so
                // codecBuffers indexes match the ids the decoder reports.
                ByteBuffer[] newBuffers = allocateCodecBuffers();
                submitBuffers(newBuffers);
                codecBuffers.clear();
                codecBuffers.addAll(Arrays.asList(newBuffers));
            }
        } else {
            if (!ItemComparisons.itemsEqual(currentFormat, format)) {
                String message = "initializeAudioCodec() BSS oldFormat: " + currentFormat + " newFormat: " + format;
                eventDispatcher.inputFormatChanged(format, null);
                // Input reading stops until render() performs the rebuild.
                reinitPending = true;
                nativeDecoder.enqueueConfigChange(1, scratchBuffer);
            } else {
                String message = "initializeAudioCodec() SAME oldFormat: " + currentFormat + " newFormat: " + format;
            }
        }
    }

    private boolean outputFormatChanged() {
        int sr = nativeDecoder.getSampleRate();
        int nc = nativeDecoder.getChannelCount();
        int sw = nativeDecoder.getOutputFormat();
        boolean needsBuffers = nativeDecoder.requiresOutputBuffers();
        // The cached fields start at zero, so the first check after init always reports a change
        // and buffers get allocated. Any later mismatch, or a decoder needing buffers, causes a fresh
        // allocation.
        boolean formatChanged = needsBuffers || (sr != sampleRate) || (nc != channelCount) || sw != outputFormatCode;
        return formatChanged;
    }

    private ByteBuffer[] allocateCodecBuffers() {
        framesPerPacket = nativeDecoder.getFramesPerPacket();
        sampleRate = nativeDecoder.getSampleRate();
        channelCount = nativeDecoder.getChannelCount();
        outputFormatCode = nativeDecoder.getOutputFormat();
        // Worked example: 1024 frames per packet at 44100 Hz gives 1024000/44100 = 23 ms per
        // packet. That gives 50/23 = 2 periods plus a remainder of 50%23 = 4, so for stereo the
        // size is (2+4)*2*1024*2 = 24576 bytes. A zero sample rate, or a packet shorter than 1 ms,
        // causes an ArithmeticException here or on the next line.
        int bufferFramePeriod = 1000 * framesPerPacket / sampleRate;
        int periodsPerLatency = CONSTANT_LATENCY_MS / bufferFramePeriod;
        int extraPeriods = CONSTANT_LATENCY_MS % bufferFramePeriod;
        int bufferSize = (periodsPerLatency + extraPeriods) * channelCount * framesPerPacket * BYTES_PER_SAMPLE;
        // Always eight buffers in native byte order, and the sampleRate, channelCount and
        // outputFormatCode fields updated above become the cache that outputFormatChanged compares
        // against.
        ByteBuffer[] buffers = new ByteBuffer[8];
        for (int i = 0; i < buffers.length; i++) {
            buffers[i] = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder());
        }
        return buffers;
    }

    private void submitBuffers(ByteBuffer ... buffers) {
        // A null or empty array is ignored, so the decoder's buffer set stays as it was.
        if (buffers != null && buffers.length > 0) {
            nativeDecoder.queueBuffers(buffers);
        }
    }

    private void configureAudioTrack(Format newFormat) {
        try {
            // Negative delay or padding values are clamped to 0 before being passed to the sink.
            int encoderDelay = newFormat.encoderDelay > 0 ? newFormat.encoderDelay : 0;
            int encoderPadding = newFormat.encoderPadding > 0 ? newFormat.encoderPadding : 0;
            // The raw PCM format is built from the decoder's cached output values rather than from
            // newFormat, so this must run after allocateCodecBuffers has filled them.
            audioSink.configure(new Format.Builder().setSampleMimeType("audio/raw").setChannelCount(channelCount).setSampleRate(sampleRate).setPcmEncoding(BYTES_PER_SAMPLE).setEncoderDelay(encoderDelay).setEncoderPadding(encoderPadding).build(), 0, null); // XXX should the channel map be something other than null?
        } catch (AudioSink.ConfigurationException ex) {
            ex.printStackTrace();
            // A configuration failure is stored and then thrown at once by the next line.
            pendingError = createRendererException(new RuntimeException(ex.getMessage()), currentFormat, PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED);
            maybeThrowPendingError();
        }
    }

    @Override
    public void handleMessage(int messageType, Object data) {
        switch (messageType) {
            // Message type 2 is ExoPlayer's volume message, and data is expected to be a Float;
            // other message types are ignored.
            case MSG_SET_VOLUME: {
                Float messageVolume = (Float) data;
                String message = "handleMessage() MSG_SET_VOLUME: " + messageVolume;
                audioSink.setVolume(messageVolume.floatValue());
            }
            break;
        }
        maybeThrowPendingError();
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) {
        long positionMs = positionUs / 1000;
        maybeThrowPendingError();
        this.positionUs = positionUs;
        // Forces getPositionUs to accept the sink's next report even when it goes backwards.
        positionUpdatePending = true;
        // Any partly written codec buffer is dropped, because the flushes below discard its audio.
        pendingBufferId = -1;
        pendingTimestamp = 0;
        audioSink.flush();
        throwNativeError(nativeDecoder.flush());
    }

    @Override
    protected void onStarted() {
        maybeThrowPendingError();
        outputStreamEnded = false;
        inputStreamEnded = false;
        // The decoder is started before the sink plays, and the decoder's error is checked only
        // after play() has been called.
        SVError svError = nativeDecoder.start();
        audioSink.play();
        throwNativeError(svError);
    }

    @Override
    protected void onStopped() {
        maybeThrowPendingError();
        SVError svError = nativeDecoder.pause();
        audioSink.pause();
        throwNativeError(svError);
    }

    @Override
    protected void onDisabled() {
        // Every field is returned to its constructor value so that the next
        // onEnabled/onStreamChanged starts fresh; the zeroed format cache also forces codec
        // buffers to be allocated again.
        decoderCounters.queuedInputBufferCount = 0;
        lastProtection = null;
        pendingError = null;
        errorThrown = false;
        nativeDecoder.release();
        audioSink.reset();
        for (int i = 0; i < outputBuffers.size(); i++) {
            outputBuffers.get(i).reset();
        }
        for (int i = 0; i < codecBuffers.size(); i++) {
            ((Buffer) codecBuffers.get(i)).clear();
        }
        outputStreamEnded = false;
        inputStreamEnded = false;
        outputIndex = 0;
        Handler handler = this.handler;
        if (handler != null) {
            // Removes queued buffer-release and error messages so that they cannot act on the next
            // session's state.
            handler.removeCallbacksAndMessages(null);
        }
        this.handler = null;
        positionUs = 0;
        positionUpdatePending = false;
        pendingBufferId = -1;
        pendingTimestamp = 0;
        currentFormat = null;
        sampleRate = 0;
        channelCount = 0;
        outputFormatCode = 0;
        framesPerPacket = 0;
    }

    /**
     * Ready when the decoder or the sink is busy, or a format is set and the source is ready.
     */
    @Override
    public boolean isReady() {
        boolean rendererBusy = nativeDecoder.isActive();
        boolean sinkIsBusy = audioSink.hasPendingData();
        boolean configReady = currentFormat != null;
        boolean isInitialized = isSourceReady();
        return rendererBusy || sinkIsBusy || (configReady && isInitialized);
    }

    /**
     * test if AudioTrack finished rendering
     */
    @Override
    public boolean isEnded() {
        // Needs both end flags and a drained sink, so the last decoded audio has actually played
        // before the renderer reports that it has ended.
        return outputStreamEnded && inputStreamEnded && !audioSink.hasPendingData();
    }

    /**
     * current position of AudioTrack
     */
    @Override
    public long getPositionUs() {
        // The sink returns Long.MIN_VALUE when it has no position yet, and the stored value is
        // kept in that case. Otherwise the position only moves forward: if 5,000,000 µs is stored
        // and the sink reports 4,990,000, then 5,000,000 is returned. Just after a reset to
        // 1,000,000, a report of 1,020,000 is taken as is.
        long newPositionUs = this.audioSink.getCurrentPositionUs(isEnded());
        if (newPositionUs != Long.MIN_VALUE) {
            this.positionUs = !positionUpdatePending ? Math.max(this.positionUs, newPositionUs) : newPositionUs;
            positionUpdatePending = false;
        }
        return this.positionUs;
    }

    //playback rate
    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        audioSink.setPlaybackParameters(playbackParameters);
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return audioSink.getPlaybackParameters();
    }

    /**
     * Reads input buffers, submits them to the native decoder and feeds decoded output to the audio sink.
     */
    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {
        long newPositionUs = positionUs / 1_000;
        long newElapsedMs = elapsedRealtimeUs / 1_000;

        // Get input format if neeeded
        if (currentFormat == null) {
            inputBuffer.clear();
            // With FLAG_REQUIRE_FORMAT, a buffer result can only be end of stream, which the
            // assertion checks. A format result falls through to the rest of render.
            int result = readSource(formatHolder, inputBuffer, SampleStream.FLAG_REQUIRE_FORMAT);
            // -5: format read, -4: buffer read
            if (result != -5) {
                if (result == -4) {
                    Assertions.checkState(inputBuffer.isEndOfStream());
                    outputStreamEnded = true;
                }
                return;
            } else {
                String message = "render() RESULT_FORMAT_READ new inputFormat: " + formatHolder.format;
            }
        }
        // forced deInit / reInit
        if (reinitPending && reinitReady && !audioSink.hasPendingData()) {

            // Order: stop and reset the decoder, flush the sink, reinitialize the codec, replace
            // the output buffers, reconfigure the sink for the new output format, start the
            // decoder, then resume the sink.
            nativeDecoder.stop();
            nativeDecoder.reset();

            audioSink.flush();
            initAudioCodec(currentFormat);
            if (outputFormatChanged()) {
                ByteBuffer[] newBuffers = allocateCodecBuffers();
                submitBuffers(newBuffers);
                codecBuffers.clear();
                codecBuffers.addAll(Arrays.asList(newBuffers));
            }
            configureAudioTrack(currentFormat);

            SVError svError = nativeDecoder.start();

            throwNativeError(svError);

            audioSink.play();

            reinitPending = false;
            reinitReady = false;
        }

        // Decoded output is pushed to the sink before new input is read, which returns codec
        // buffers to the decoder.
        drainCodecOutput();

        // Submit input buffers to the decoder until nothing more is read
        while (true) {
            // A stored error from a callback or from drainCodecOutput is thrown here before more
            // input is read.
            maybeThrowPendingError();
            if (outputStreamEnded || reinitPending) {
                break;
            }

            // next render buffer
            RenderBuffer renderBuffer = outputBuffers.get(outputIndex);
            if(renderBuffer.isReady()) {
                break;
            }
            // Samples are read directly into the ring slot's own input buffer, so queueInputBuffer
            // can hand that slot to the decoder without copying.
            int result = readSource(formatHolder, renderBuffer.getBuffer(), 0);
            switch (result) {
                case -5: { // format read
                    String message = "render() RESULT_FORMAT_READ format: " + formatHolder.format;
                    if (!ItemComparisons.itemsEqual(currentFormat, formatHolder.format)) {
                        String message2 = "render() BSS oldFormat: " + currentFormat + " newFormat: " + formatHolder.format;
                        // setOutputFormat refills scratchBuffer before enqueueConfigChange sends
                        // it, so the decoder receives the new format's init data; the
                        // reinitPending flag set here ends the loop on its next pass.
                        setOutputFormat(formatHolder.format);
                        eventDispatcher.inputFormatChanged(currentFormat, null);
                        nativeDecoder.enqueueConfigChange(1, scratchBuffer);
                        reinitPending = true;
                    }
                    continue;
                }
                case -3: { // nothing read
                    long currentPositionMs = this.positionUs / 1_000;
                    break;
                }
                case -4: // buffer read
                    queueInputBuffer(renderBuffer);
                    continue;
                case -1: { // end of input
                    long currentPositionMs = this.positionUs / 1_000;
                    continue;
                }
                default:
                    continue;
            }
            // Only a "nothing read" result reaches this point; every other case continues the
            // loop.
            break;
        }
    }

    private void setOutputFormat(Format nextFormat) {
        currentFormat = nextFormat;

        String id = currentFormat.id;
        String label = currentFormat.containerMimeType;
        String sampleMimeType = currentFormat.sampleMimeType;
        String drmInitData = currentFormat.codecs;
        int maxInputSize = currentFormat.maxInputSize;
        int encoderDelay = currentFormat.encoderDelay;
        int encoderPadding = currentFormat.encoderPadding;
        // Refills scratchBuffer with this format's initialization data, which the next initBuffer
        // or enqueueConfigChange call sends to the decoder.
        setCodecData(currentFormat);
        int length = scratchBuffer.position();
        for (int i = 0; i < length; i++) {
            String.format("%02x", scratchBuffer.get(i));
        }

        // Stores the format back so later reads share the same holder state.
        formatHolder.format = currentFormat;
    }

    @Override
    public void onError(int what, String description, int extra) {
        // The native code goes in arg1, the extra code in arg2 and the description in obj,
        // matching what handleMessage unpacks for MSG_ERROR.
        Message msg = handler.obtainMessage(MSG_ERROR, what, extra, description);
        handler.sendMessage(msg);
    }

    private void maybeThrowPendingError() {
        // After one throw, errorThrown stays true until onDisabled, so later calls do nothing even
        // though pendingError is still set.
        if (errorThrown == false && pendingError != null) {
            errorThrown = true;
            // rethrow throws on its own; the throw keyword here only satisfies the compiler.
            throw rethrow(pendingError);
        }
    }

    private void throwNativeError(SVError svError) {
        // Null and the codes 0 and -2 count as success here. If an error is already stored,
        // nothing is thrown here and it is left for maybeThrowPendingError.
        if (svError != null && svError.errorCode() != 0 && svError.errorCode() != -2 && !errorThrown) {
            if (pendingError == null) {
                errorThrown = true;
                pendingError = createRendererException(new RuntimeException(svError.errorDescription()), currentFormat, PlaybackException.ERROR_CODE_DECODING_FAILED);
                throw rethrow(pendingError);
            }
        }
    }

    private void drainCodecOutput() {
        // Output is held back once a rebuild is due, because render() is about to reset the
        // decoder and flush the sink.
        if (reinitPending && reinitReady) {
            return;
        }
        ByteBuffer buffer = null;
        // A buffer that the sink accepted only in part is finished before a new one is taken from
        // the decoder.
        if (pendingBufferId != -1 && codecBuffers.get(pendingBufferId).hasRemaining()) {
            buffer = codecBuffers.get(pendingBufferId);
        } else {
            // take the next decoded buffer
            SVBuffer svBuffer = nativeDecoder.getOutputBuffer();
            if (svBuffer != null) {
                // The id must be a valid index into codecBuffers, and occupancy sets the number of
                // decoded bytes to write.
                pendingBufferId = svBuffer.id();
                pendingTimestamp = svBuffer.ts();
                inputStreamEnded = svBuffer.isEOS();
                buffer = codecBuffers.get(pendingBufferId);
                if (buffer != null) {
                    ((Buffer) buffer).limit(svBuffer.occupancy());
                }
            }
        }
        if (buffer == null) {
            return;
        }
        try {
            boolean bytesReady = buffer.limit() > 0;
            boolean isIdle = false;
            if (bytesReady) {
                int bytesPending = buffer.remaining();
                // The sink consumes from the buffer's position; on false, the unconsumed bytes
                // stay in place for the next call.
                if (!audioSink.handleBuffer(buffer, pendingTimestamp, 1)) {
                    // audio sink is busy - wait for it
                } else {
                    isIdle = true;
                    int bytesWritten = bytesPending - buffer.remaining();
                    // The buffer is returned to the decoder only after the sink has taken all of
                    // it.
                    nativeDecoder.releaseOutputBuffer(pendingBufferId);
                    ((Buffer) buffer).clear();
                }
            } else if (inputStreamEnded) {
                isIdle = true;
                int bytesPending = buffer.remaining();
                int bytesWritten = bytesPending - buffer.remaining();
                nativeDecoder.releaseOutputBuffer(pendingBufferId);
                ((Buffer) buffer).clear();
            }

            boolean outputDone = outputStreamEnded && inputStreamEnded;
            boolean streamDone = reinitPending && inputStreamEnded;
            // call submit if audio sink is idle and output is done
            if (isIdle && (outputDone || streamDone)) {
                audioSink.playToEndOfStream();
                if (streamDone) {
                    // The decoder has flushed the old stream, so once the sink has no pending data
                    // render() can perform the rebuild.
                    reinitReady = true;
                }
            }
            // A buffer the sink refused stays pending: the sink takes the same buffer again.
            if (isIdle) {
                pendingBufferId = -1;
            }
        } catch (AudioSink.InitializationException e) {
            e.printStackTrace();
            // Sink failures are stored rather than thrown; the next maybeThrowPendingError call in
            // render's loop throws them.
            pendingError = createRendererException(e, currentFormat, PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED);
        } catch (AudioSink.WriteException e) {
            e.printStackTrace();
            pendingError = createRendererException(e, currentFormat, PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED);
        }
    }

    /**
     * Submits a filled render buffer to the native decoder, updating the decryption keys
     * when the buffer's protection info changes.
     */
    private void queueInputBuffer(RenderBuffer renderBuffer) {
        // An end-of-stream sample is still queued further down, with outputStreamEnded passed as
        // the final flag to writeFrames.
        if (renderBuffer.getBuffer().isEndOfStream()) {
            renderBuffer.getBuffer().data.position();
            outputStreamEnded = true;
        } else if (renderBuffer.getBuffer().isDecodeOnly()) {
            long currentPositionUs = renderBuffer.getBuffer().timeUs / 1000;
            int position = decoderCounters.queuedInputBufferCount;
            renderBuffer.getBuffer().data.position();
            // Decode-only samples never reach the decoder; outputIndex does not move, so the same
            // slot is read into next time.
            renderBuffer.setReady(false);
            renderBuffer.getBuffer().clear();
            return;
        }

        if (lastProtection == null || !lastProtection.equals(renderBuffer.getBuffer().keys)) {
            // Keeps its own SampleKeys built from the sample's keys, so the next comparison is
            // against the values sent here.
            lastProtection = new SampleKeys(renderBuffer.getBuffer().keys);
            // protection types: 3 subscription, 2 purchase dpInfo, 6 purchase sinf, 5 pastis TS, 7 pastis fMP4
            if (lastProtection.protectionType == 3) {
                nativeDecoder.setCipherKeys(lastProtection.protectionType, lastProtection.keyData, lastProtection.extraKeyData);
            } else if (lastProtection.protectionType == 2 || lastProtection.protectionType == 6) {
                nativeDecoder.setCipherKeys(lastProtection.protectionType, lastProtection.keyData, new byte[0]);
            } else if (lastProtection.protectionType == 5 || lastProtection.protectionType == 7) {
                nativeDecoder.setCipherKeys(lastProtection.protectionType, lastProtection.keyData, null);
            } else {
                nativeDecoder.setCipherKeys(lastProtection.protectionType, null, null);
            }
        }
        // Incremented before use, so the first sample goes to the decoder with sequence number 1.
        decoderCounters.queuedInputBufferCount++;
        long currentPositionUs = renderBuffer.getBuffer().timeUs / 1000;
        long processedCount = decoderCounters.queuedInputBufferCount;
        // Marks the slot as owned by the decoder; only onUnderrun with this outputIndex clears it.
        renderBuffer.setReady(true);
        long position = renderBuffer.getBuffer().data.position();
        if (nativeDecoder.writeFrames(outputIndex, renderBuffer.getBuffer().timeUs, decoderCounters.queuedInputBufferCount, renderBuffer.getBuffer().data, outputStreamEnded) != 0) {
            position = renderBuffer.getBuffer().data.position();
            // Both branches advance the ring the same way: slot 4 wraps to slot 0.
            outputIndex = (outputIndex + 1) % MAX_OUTPUT_BUFFERS;
        } else {
            long dts = renderBuffer.getBuffer().timeUs;
            long pts = renderBuffer.getBuffer().timeUs;
            position = renderBuffer.getBuffer().data.position();
            outputIndex = (outputIndex + 1) % MAX_OUTPUT_BUFFERS;
        }
    }

    private ExoPlaybackException createDecodeError(String message, int statusCode, int hardwareDecoderCode) {
        Exception cause;
        switch (statusCode) {
            // Codes -40 and -41 add a dump of the renderer state to the message. Codes -20 to -28
            // keep only the hardware code, while any other code becomes a DecoderException; every
            // result is reported as a decoding failure.
            case -41:
            case -40: {
                message += describeState();
                cause = new RendererException(message);
            }
            break;
            case -28:
            case -27:
            case -26:
            case -25:
            case -24:
            case -23:
            case -22:
            case -21:
            case -20: {
                cause = new PlaybackStateException(hardwareDecoderCode);
            }
            break;
            default: {
                cause = new DecoderException(message, statusCode, hardwareDecoderCode);
            }
            break;
        }
        return createRendererException(cause, currentFormat, PlaybackException.ERROR_CODE_DECODING_FAILED);
    }

    public int getAudioSessionId() {
        return audioSessionId;
    }

    private String describeState() {
        String inputFormat = "inputFormat: ";
        if (currentFormat != null) {
            inputFormat += currentFormat.toString();
        }

        // The values shown are the cached ones from allocateCodecBuffers, so they read zero before
        // the first allocation.
        String outputFormat = " outputFormat: sampleRate[ " + sampleRate + " ] numOfChannels[ " + channelCount + " ] framesPerPacket[ " + framesPerPacket + " ] outputFormat[ " + outputFormatCode;

        String encryptionProtection = " encryption: ";

        if (lastProtection != null) {
            if (lastProtection.protectionType == 3) {
                int sinf1Len = lastProtection.keyData != null ? lastProtection.keyData.length : 0;
                // Key bytes are shown only as a length and an array hashCode; arrays use identity
                // hash codes, so equal contents in different arrays give different values.
                int sinf1Hash = lastProtection.keyData != null ? lastProtection.keyData.hashCode() : 0;
                int sinf2Len = lastProtection.extraKeyData != null ? lastProtection.extraKeyData.length : 0;
                int sinf2Hash = lastProtection.extraKeyData != null ? lastProtection.extraKeyData.hashCode() : 0;
                encryptionProtection += "PROTECTION_TYPE_SUBSCRIPTION sinf1 len: " + sinf1Len + " hash: " + sinf1Hash + " sinf2 len: " + sinf2Len + " hash: " + sinf2Hash;
            } else if (lastProtection.protectionType == 2) {
                int sinf1Len = lastProtection.keyData != null ? lastProtection.keyData.length : 0;
                int sinf1Hash = lastProtection.keyData != null ? lastProtection.keyData.hashCode() : 0;
                encryptionProtection += "PROTECTION_TYPE_PURCHASE_DP_INFO dpInfo len: " + sinf1Len + " hash: " + sinf1Hash;
            } else if (lastProtection.protectionType == 6) {
                int dpInfoLen = lastProtection.keyData != null ? lastProtection.keyData.length : 0;
                int dpInfoHash = lastProtection.keyData != null ? lastProtection.keyData.hashCode() : 0;
                encryptionProtection += "PROTECTION_TYPE_PURCHASE_SINF dpInfo len: " + dpInfoLen + " hash: " + dpInfoHash;
            } else if (lastProtection.protectionType == 5) {
                int sinf1Len = lastProtection.keyData != null ? lastProtection.keyData.length : 0;
                int sinf1Hash = lastProtection.keyData != null ? lastProtection.keyData.hashCode() : 0;
                encryptionProtection += "PROTECTION_TYPE_PASTIS_TS keyLen: " + sinf1Len + " keyHash: " + sinf1Hash;
            } else if (lastProtection.protectionType == 7) {
                int sinf1Len = lastProtection.keyData != null ? lastProtection.keyData.length : 0;
                int sinf1Hash = lastProtection.keyData != null ? lastProtection.keyData.hashCode() : 0;
                encryptionProtection += "PROTECTION_TYPE_PASTIS_FMP4 keyLen: " + sinf1Len + " keyHash: " + sinf1Hash;
            }
        } else {
            // With a protection type outside these five cases, nothing follows the encryption
            // label.
            encryptionProtection += "NONE";
        }
        return inputFormat + outputFormat + encryptionProtection;
    }

    @Override
    public void onFlushed() {
    }

    @Override
    public void onPositionUpdated(long timeMS) {
    }

    @Override
    public MediaClock getMediaClock() {
        // The renderer is its own clock, so getPositionUs drives the player's playback position.
        return this;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because of type erasure the cast is not checked, and callers infer T as
        // RuntimeException, so a checked ExoPlaybackException passes through without a throws
        // clause.
        throw (T) thrown;
    }
}
