/*
 * Stand-in for the native audio decoder (render-v2) of the androidappmusic library, which can't be had
 * here: Robolectric shadows of its JavaCPP bindings. The decoder isn't rebuilt; each enqueued sample
 * becomes an output buffer of silence lasting the sample's duration (frames per packet at the sampling
 * rate of the AudioSpecificConfig), handed back through the decoder's buffers and callbacks.
 */
package com.apple.android.music.shadows;

import com.apple.android.music.renderer.javanative.SVAudioDecoderConfig;
import com.apple.android.music.renderer.javanative.SVAudioDecoderJNI;
import com.apple.android.music.renderer.javanative.SVBuffer;
import com.apple.android.music.renderer.javanative.SVBufferToBeFilledCallback;
import com.apple.android.music.renderer.javanative.SVEndOfStreamCallback;
import com.apple.android.music.renderer.javanative.SVError;
import com.apple.android.music.renderer.javanative.SVErrorCallback;
import com.apple.android.music.renderer.javanative.SVFuseAudioDecoderObserver;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

public final class DecoderStandIn {
    private static final int[] SAMPLING_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350};

    private DecoderStandIn() {
    }

    static SVError error(int code, String description) {
        SVError error = new SVError();
        ShadowSVError shadow = Shadow.extract(error);
        shadow.code = code;
        shadow.description = description;
        return error;
    }

    @Implements(SVError.class)
    public static class ShadowSVError {
        int code;
        String description = "";

        @Implementation
        protected int errorCode() {
            return code;
        }

        @Implementation
        protected String errorDescription() {
            return description;
        }
    }

    @Implements(SVBuffer.class)
    public static class ShadowSVBuffer {
        int id;
        ByteBuffer data;
        long ts;
        boolean eos;
        int occupancy;

        @Implementation
        protected void allocate(int id, ByteBuffer data) {
            this.id = id;
            this.data = data;
        }

        @Implementation
        protected int id() {
            return id;
        }

        @Implementation
        protected long ts() {
            return ts;
        }

        @Implementation
        protected boolean isEOS() {
            return eos;
        }

        @Implementation
        protected int occupancy() {
            return occupancy;
        }
    }

    @Implements(SVAudioDecoderConfig.class)
    public static class ShadowSVAudioDecoderConfig {
        @Implementation
        protected static void __staticInitializer__() {
        }
    }

    /** Reads the AAC AudioSpecificConfig: sampling frequency index, channel configuration, frame length. */
    @Implements(SVAudioDecoderConfig.SVAudioDecoderConfigSRef.class)
    public static class ShadowSVAudioDecoderConfigSRef {
        int samplingRate;
        int channels;
        int framesPerPacket;

        @Implementation
        protected static SVAudioDecoderConfig.SVAudioDecoderConfigSRef createSharedPtr(int format, ByteBuffer data, int size) {
            return parse(data, size);
        }

        @Implementation
        protected static SVAudioDecoderConfig.SVAudioDecoderConfigSRef createSharedPtr(ByteBuffer data, int size, int format, int options) {
            return parse(data, size);
        }

        private static SVAudioDecoderConfig.SVAudioDecoderConfigSRef parse(ByteBuffer data, int size) {
            SVAudioDecoderConfig.SVAudioDecoderConfigSRef ref = new SVAudioDecoderConfig.SVAudioDecoderConfigSRef();
            ShadowSVAudioDecoderConfigSRef config = Shadow.extract(ref);
            if (size >= 2) {
                int first = data.get(0) & 0xff;
                int second = data.get(1) & 0xff;
                int rateIndex = ((first & 0x07) << 1) | (second >> 7);
                config.samplingRate = rateIndex < SAMPLING_RATES.length ? SAMPLING_RATES[rateIndex] : 0;
                config.channels = (second >> 3) & 0x0f;
                config.framesPerPacket = (second & 0x04) != 0 ? 960 : 1024;
            }
            return ref;
        }

        boolean isValid() {
            return samplingRate > 0 && channels > 0;
        }

        long durationUs() {
            return framesPerPacket * 1_000_000L / samplingRate;
        }
    }

    @Implements(SVFuseAudioDecoderObserver.class)
    public static class ShadowSVFuseAudioDecoderObserver {
        @Implementation
        protected static void __staticInitializer__() {
        }
    }

    @Implements(SVFuseAudioDecoderObserver.SVAudioDecoderObserver.class)
    public static class ShadowSVAudioDecoderObserver {
        @Implementation
        protected static SVFuseAudioDecoderObserver.SVAudioDecoderObserverPtr create(SVBufferToBeFilledCallback callback,
                SVEndOfStreamCallback callbackEndOfStream, SVErrorCallback callbackError) {
            SVFuseAudioDecoderObserver.SVAudioDecoderObserverPtr observer = new SVFuseAudioDecoderObserver.SVAudioDecoderObserverPtr();
            ShadowSVAudioDecoderObserverPtr shadow = Shadow.extract(observer);
            shadow.bufferCallback = callback;
            shadow.endOfStreamCallback = callbackEndOfStream;
            return observer;
        }
    }

    @Implements(SVFuseAudioDecoderObserver.SVAudioDecoderObserverPtr.class)
    public static class ShadowSVAudioDecoderObserverPtr {
        SVBufferToBeFilledCallback bufferCallback;
        SVEndOfStreamCallback endOfStreamCallback;
    }

    /**
     * What the decoder and the OpenSL renderer share: a configuration, a queue of enqueued samples and
     * configuration changes taken in order while started, and the slot callback for each sample taken or
     * discarded. State 0 means not initialized, 1 initialized, 2 started.
     */
    public abstract static class SampleQueue {
        static final class Sample {
            final int slot;
            final long ptsUs;
            final long durationUs;
            final boolean last;
            final ShadowSVAudioDecoderConfigSRef config;

            Sample(int slot, long ptsUs, long durationUs, boolean last, ShadowSVAudioDecoderConfigSRef config) {
                this.slot = slot;
                this.ptsUs = ptsUs;
                this.durationUs = durationUs;
                this.last = last;
                this.config = config;
            }
        }

        ShadowSVAudioDecoderConfigSRef config;
        int state;
        final ArrayDeque<Sample> pending = new ArrayDeque<>();
        SVBufferToBeFilledCallback bufferCallback;
        SVEndOfStreamCallback endOfStreamCallback;

        /** Takes the sample at the head of the queue, or returns false when it can't take it yet. */
        abstract boolean take(Sample sample);

        SVError configure(SVAudioDecoderConfig.SVAudioDecoderConfigSRef audioConfig) {
            ShadowSVAudioDecoderConfigSRef newConfig = Shadow.extract(audioConfig);
            if (!newConfig.isValid()) {
                return error(-1, "unsupported audio specific config");
            }
            config = newConfig;
            state = 1;
            return error(0, "");
        }

        int enqueue(int slot, long presentationTimeUs, int dataSize, boolean last) {
            if (state == 0) {
                return -1;
            }
            pending.add(new Sample(slot, presentationTimeUs, dataSize > 0 ? config.durationUs() : 0, last, null));
            drain();
            return 0;
        }

        int enqueueConfig(long presentationTimeUs, SVAudioDecoderConfig.SVAudioDecoderConfigSRef audioConfig) {
            ShadowSVAudioDecoderConfigSRef newConfig = Shadow.extract(audioConfig);
            if (state == 0 || !newConfig.isValid()) {
                return -1;
            }
            pending.add(new Sample(-1, presentationTimeUs, 0, false, newConfig));
            drain();
            return 0;
        }

        SVError run(boolean started) {
            if (state != 0) {
                state = started ? 2 : 1;
            }
            drain();
            return error(0, "");
        }

        void discard() {
            while (!pending.isEmpty()) {
                Sample sample = pending.poll();
                if (sample.slot >= 0 && bufferCallback != null) {
                    bufferCallback.call(sample.slot);
                }
            }
        }

        void drain() {
            while (state == 2 && !pending.isEmpty() && take(pending.peek())) {
                Sample sample = pending.poll();
                if (sample.config != null) {
                    config = sample.config;
                }
                if (sample.slot >= 0 && bufferCallback != null) {
                    bufferCallback.call(sample.slot);
                }
                if (sample.last && endOfStreamCallback != null) {
                    endOfStreamCallback.call();
                }
            }
        }
    }

    @Implements(SVAudioDecoderJNI.class)
    public static class ShadowSVAudioDecoderJNI extends SampleQueue {
        private final List<SVBuffer> registered = new ArrayList<>();
        private final ArrayDeque<SVBuffer> free = new ArrayDeque<>();
        private final ArrayDeque<SVBuffer> filled = new ArrayDeque<>();

        @Override
        boolean take(Sample sample) {
            SVBuffer buffer = free.poll();
            if (buffer == null) {
                return false;
            }
            ShadowSVBuffer output = Shadow.extract(buffer);
            int bytes = 0;
            if (sample.durationUs > 0) {
                bytes = Math.min(config.framesPerPacket * config.channels * 2, output.data.capacity());
                for (int i = 0; i < bytes; i++) {
                    output.data.put(i, (byte) 0);
                }
            }
            output.ts = sample.ptsUs;
            output.occupancy = bytes;
            // A configuration change ends the stream of the old format, as the last sample does.
            output.eos = sample.last || sample.config != null;
            filled.add(buffer);
            return true;
        }

        @Implementation
        protected SVError init(SVAudioDecoderConfig.SVAudioDecoderConfigSRef audioConfig) {
            return configure(audioConfig);
        }

        @Implementation
        protected int enqueueSample(int flags, long presentationTimeUs, long durationUs, ByteBuffer data, int dataSize, boolean keySample) {
            return enqueue(flags, presentationTimeUs, dataSize, keySample);
        }

        @Implementation
        protected int enqueueAudioConfigChange(long presentationTime, SVAudioDecoderConfig.SVAudioDecoderConfigSRef audioConfig) {
            return enqueueConfig(presentationTime, audioConfig);
        }

        @Implementation
        protected SVError start() {
            return run(true);
        }

        @Implementation
        protected SVError pause() {
            return run(false);
        }

        @Implementation
        protected int state() {
            return state;
        }

        @Implementation
        protected void setObserver(SVFuseAudioDecoderObserver.SVAudioDecoderObserverPtr observer) {
            ShadowSVAudioDecoderObserverPtr callbacks = Shadow.extract(observer);
            bufferCallback = callbacks.bufferCallback;
            endOfStreamCallback = callbacks.endOfStreamCallback;
        }

        @Implementation
        protected boolean registerOutputBuffer(SVBuffer buffer) {
            registered.add(buffer);
            free.add(buffer);
            drain();
            return true;
        }

        @Implementation
        protected boolean requiresOutputBuffers() {
            return state != 0 && registered.isEmpty();
        }

        @Implementation
        protected SVBuffer bufferToBeRendered() {
            return filled.poll();
        }

        @Implementation
        protected void bufferConsumed(int index) {
            for (SVBuffer buffer : registered) {
                if (buffer.id() == index && !free.contains(buffer)) {
                    free.add(buffer);
                }
            }
            drain();
        }

        @Implementation
        protected void clearOutputBuffers() {
            registered.clear();
            free.clear();
            filled.clear();
        }

        @Implementation
        protected boolean hasPendingData() {
            return !pending.isEmpty() || !filled.isEmpty();
        }

        @Implementation
        protected SVError discardData() {
            discard();
            free.addAll(filled);
            filled.clear();
            return error(0, "");
        }

        @Implementation
        protected SVError stop() {
            discardData();
            state = 0;
            return error(0, "");
        }

        @Implementation
        protected SVError reset() {
            stop();
            clearOutputBuffers();
            return error(0, "");
        }

        @Implementation
        protected int samplingRate() {
            return config != null ? config.samplingRate : 0;
        }

        @Implementation
        protected int numberOfChannels() {
            return config != null ? config.channels : 0;
        }

        @Implementation
        protected int outputFormat() {
            return android.media.AudioFormat.ENCODING_PCM_16BIT;
        }

        @Implementation
        protected int framesPerPacket() {
            return config != null ? config.framesPerPacket : 0;
        }
    }
}
