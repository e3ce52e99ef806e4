/*
 * Stand-in for the OpenSL ES output of the androidappmusic library (the engine, its output mix and
 * equalizer, and the audio renderer), which can't be had here: Robolectric shadows of the JavaCPP
 * bindings. No device is driven. The renderer takes the samples handed to it while started and reports
 * the position through its callback as their durations add up; pause holds the samples and the position,
 * discardData and reset clear them. The equalizer keeps the preset, band levels, effects switch and bass
 * boost that are set and returns them. The process has one engine, as with OpenSL ES.
 */
package com.apple.android.music.shadows;

import com.apple.android.music.renderer.javanative.SVAudioDecoderConfig;
import com.apple.android.music.renderer.javanative.SVBufferToBeFilledCallback;
import com.apple.android.music.renderer.javanative.SVEndOfStreamCallback;
import com.apple.android.music.renderer.javanative.SVError;
import com.apple.android.music.renderer.javanative.SVErrorCallback;
import com.apple.android.music.renderer.javanative.SVFrequencyBand;
import com.apple.android.music.renderer.javanative.SVFuseAudioRendererJNI;
import com.apple.android.music.renderer.javanative.SVFuseAudioRendererObserver;
import com.apple.android.music.renderer.javanative.SVFuseEqualizerJNI;
import com.apple.android.music.renderer.javanative.SVOpenSLESEngine;
import com.apple.android.music.renderer.javanative.SVOpenSLESOutputMix;
import com.apple.android.music.renderer.javanative.SVPlaybackPositionCallback;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

import static com.apple.android.music.shadows.NativeStandInConfig.ptr;

public final class OpenSLStandIn {
    private OpenSLStandIn() {
    }

    @Implements(SVFuseAudioRendererJNI.class)
    public static class ShadowSVFuseAudioRendererJNI {
        @Implementation
        protected static void __staticInitializer__() {
        }
    }

    @Implements(SVFuseAudioRendererJNI.SVFuseAudioRenderer.class)
    public static class ShadowSVFuseAudioRenderer extends DecoderStandIn.SampleQueue {
        SVPlaybackPositionCallback positionCallback;
        long positionUs;

        @Override
        boolean take(Sample sample) {
            if (sample.durationUs > 0) {
                if (positionUs == 0) {
                    positionUs = sample.ptsUs;
                }
                positionUs += sample.durationUs;
                if (positionCallback != null) {
                    positionCallback.call(positionUs);
                }
            }
            return true;
        }

        @Implementation
        protected SVError init(SVAudioDecoderConfig.SVAudioDecoderConfigSRef audioConfig) {
            return configure(audioConfig);
        }

        @Implementation
        protected int enqueueSample(int flags, long presentationTimeUs, long durationUs, ByteBuffer data, int dataSize, boolean keySample) {
            // durationUs and the bytes in data are not passed on, so nothing is played; only the
            // flags, time, size and keySample reach the queue.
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
        protected boolean hasPendingData() {
            return !pending.isEmpty();
        }

        @Implementation
        protected void setRendererObserver(SVFuseAudioRendererObserver.SVAudioRendererObserverPtr observer) {
            ShadowSVAudioRendererObserverPtr callbacks = Shadow.extract(observer);
            bufferCallback = callbacks.bufferCallback;
            positionCallback = callbacks.positionCallback;
            endOfStreamCallback = callbacks.endOfStreamCallback;
        }

        @Implementation
        protected SVError discardData(long reason) {
            discard();
            positionUs = 0;
            return DecoderStandIn.error(0, "");
        }

        @Implementation
        protected SVError reset() {
            discardData(0);
            state = 0;
            return DecoderStandIn.error(0, "");
        }
    }

    @Implements(SVFuseAudioRendererObserver.SVAudioRendererObserver.class)
    public static class ShadowSVAudioRendererObserver {
        @Implementation
        protected static SVFuseAudioRendererObserver.SVAudioRendererObserverPtr create(SVBufferToBeFilledCallback callback,
                SVPlaybackPositionCallback callbackPosition, SVEndOfStreamCallback callbackEndOfStream, SVErrorCallback callbackError) {
            SVFuseAudioRendererObserver.SVAudioRendererObserverPtr observer = new SVFuseAudioRendererObserver.SVAudioRendererObserverPtr();
            ShadowSVAudioRendererObserverPtr shadow = Shadow.extract(observer);
            shadow.bufferCallback = callback;
            shadow.positionCallback = callbackPosition;
            shadow.endOfStreamCallback = callbackEndOfStream;
            return observer;
        }
    }

    @Implements(SVFuseAudioRendererObserver.SVAudioRendererObserverPtr.class)
    public static class ShadowSVAudioRendererObserverPtr {
        SVBufferToBeFilledCallback bufferCallback;
        SVPlaybackPositionCallback positionCallback;
        SVEndOfStreamCallback endOfStreamCallback;
    }

    @Implements(SVOpenSLESEngine.SVOpenSLESEngineNative.class)
    public static class ShadowSVOpenSLESEngineNative {
        private static SVOpenSLESEngine.SVOpenSLESEnginePtr engine;
        SVOpenSLESOutputMix.SVOpenSLESOutputMixPtr outputMix;

        @Resetter
        public static void resetEngine() {
            engine = null;
        }

        @Implementation
        protected static SVOpenSLESEngine.SVOpenSLESEnginePtr create() {
            if (engine == null) {
                SVOpenSLESOutputMix.SVOpenSLESOutputMixNative mix = new SVOpenSLESOutputMix.SVOpenSLESOutputMixNative();
                ShadowSVOpenSLESOutputMixNative mixShadow = Shadow.extract(mix);
                mixShadow.equalizer = ptr(new SVFuseEqualizerJNI.SVFuseEqualizerPtr(), new SVFuseEqualizerJNI.SVFuseEqualizer());
                SVOpenSLESEngine.SVOpenSLESEngineNative nativeEngine = new SVOpenSLESEngine.SVOpenSLESEngineNative();
                ShadowSVOpenSLESEngineNative engineShadow = Shadow.extract(nativeEngine);
                engineShadow.outputMix = ptr(new SVOpenSLESOutputMix.SVOpenSLESOutputMixPtr(), mix);
                engine = ptr(new SVOpenSLESEngine.SVOpenSLESEnginePtr(), nativeEngine);
            }
            return engine;
        }

        @Implementation
        protected SVOpenSLESOutputMix.SVOpenSLESOutputMixPtr outputMix() {
            return outputMix;
        }
    }

    @Implements(SVOpenSLESEngine.SVOpenSLESEnginePtr.class)
    public static class ShadowSVOpenSLESEnginePtr extends NativeStandInConfig.SharedPtr {
        @Implementation
        protected SVOpenSLESEngine.SVOpenSLESEngineNative get() {
            return (SVOpenSLESEngine.SVOpenSLESEngineNative) target;
        }
    }

    @Implements(SVOpenSLESOutputMix.SVOpenSLESOutputMixNative.class)
    public static class ShadowSVOpenSLESOutputMixNative {
        SVFuseEqualizerJNI.SVFuseEqualizerPtr equalizer;

        @Implementation
        protected SVFuseEqualizerJNI.SVFuseEqualizerPtr equalizer() {
            return equalizer;
        }
    }

    @Implements(SVOpenSLESOutputMix.SVOpenSLESOutputMixPtr.class)
    public static class ShadowSVOpenSLESOutputMixPtr extends NativeStandInConfig.SharedPtr {
        @Implementation
        protected SVOpenSLESOutputMix.SVOpenSLESOutputMixNative get() {
            return (SVOpenSLESOutputMix.SVOpenSLESOutputMixNative) target;
        }
    }

    @Implements(SVFuseEqualizerJNI.class)
    public static class ShadowSVFuseEqualizerJNI {
        @Implementation
        protected static void __staticInitializer__() {
        }
    }

    @Implements(SVFuseEqualizerJNI.SVFuseEqualizerPtr.class)
    public static class ShadowSVFuseEqualizerPtr extends NativeStandInConfig.SharedPtr {
        @Implementation
        protected SVFuseEqualizerJNI.SVFuseEqualizer get() {
            return (SVFuseEqualizerJNI.SVFuseEqualizer) target;
        }
    }

    @Implements(SVFuseEqualizerJNI.SVFuseEqualizer.class)
    public static class ShadowSVFuseEqualizer {
        private boolean enabled;
        private int preset;
        private int bassBoost;
        private final Map<Integer, Integer> levels = new HashMap<>();

        @Implementation
        protected boolean isEqualizerSupported() {
            return true;
        }

        @Implementation
        protected boolean isBassBoostSupported() {
            return true;
        }

        @Implementation
        protected void enableAudioEffects(boolean isEnabled) {
            enabled = isEnabled;
        }

        @Implementation
        protected boolean audioEffectsEnabled() {
            return enabled;
        }

        @Implementation
        protected void setEqualizerPreset(int preset) {
            this.preset = preset;
        }

        @Implementation
        protected int getCurrentPreset() {
            return preset;
        }

        @Implementation
        protected void setFrequencyBandLevel(int index, int level) {
            levels.put(index, level);
        }

        @Implementation
        protected SVFrequencyBand.SVFrequencyBandSRef getFrequencyBandByIdx(int index) {
            SVFrequencyBand.SVFrequencyBandNative band = new SVFrequencyBand.SVFrequencyBandNative();
            ShadowSVFrequencyBandNative bandShadow = Shadow.extract(band);
            bandShadow.level = levels.getOrDefault(index, 0);
            return ptr(new SVFrequencyBand.SVFrequencyBandSRef(), band);
        }

        @Implementation
        protected void setBassBoostStrength(int level) {
            bassBoost = level;
        }

        @Implementation
        protected int getBassBoostStrength() {
            return bassBoost;
        }
    }

    @Implements(SVFrequencyBand.SVFrequencyBandSRef.class)
    public static class ShadowSVFrequencyBandSRef extends NativeStandInConfig.SharedPtr {
        @Implementation
        protected SVFrequencyBand.SVFrequencyBandNative get() {
            return (SVFrequencyBand.SVFrequencyBandNative) target;
        }
    }

    @Implements(SVFrequencyBand.SVFrequencyBandNative.class)
    public static class ShadowSVFrequencyBandNative {
        int level;

        @Implementation
        protected int level() {
            return level;
        }
    }
}
