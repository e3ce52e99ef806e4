/*
 * Registers the stand-ins for the androidappmusic native library (Robolectric shadows of its JavaCPP
 * bindings) for every Robolectric run, tests and start alike: listed in
 * stubs/host-resources/META-INF/services. The two binding packages are instrumented, so the shadows
 * replace their native methods and their Loader.load() initializers; native methods without a shadow do
 * nothing there. JavaCPP's own natives (Pointer, BytePointer, IntPointer) are the real ones. It also
 * registers ShadowJobRunner, which runs the work enqueued for jobs as the device does.
 */
package com.apple.android.music.shadows;

import org.robolectric.annotation.Config;
import org.robolectric.pluginapi.config.GlobalConfigProvider;
import org.robolectric.shadow.api.Shadow;

public class NativeStandInConfig implements GlobalConfigProvider {
    @Override
    public Config get() {
        return new Config.Builder().setSdk(35)
                .setShadows(
                        DecoderStandIn.ShadowSVError.class,
                        DecoderStandIn.ShadowSVBuffer.class,
                        DecoderStandIn.ShadowSVAudioDecoderConfig.class,
                        DecoderStandIn.ShadowSVAudioDecoderConfigSRef.class,
                        DecoderStandIn.ShadowSVFuseAudioDecoderObserver.class,
                        DecoderStandIn.ShadowSVAudioDecoderObserver.class,
                        DecoderStandIn.ShadowSVAudioDecoderObserverPtr.class,
                        DecoderStandIn.ShadowSVAudioDecoderJNI.class,
                        OpenSLStandIn.ShadowSVFuseAudioRendererJNI.class,
                        OpenSLStandIn.ShadowSVFuseAudioRenderer.class,
                        OpenSLStandIn.ShadowSVAudioRendererObserver.class,
                        OpenSLStandIn.ShadowSVAudioRendererObserverPtr.class,
                        OpenSLStandIn.ShadowSVOpenSLESEngineNative.class,
                        OpenSLStandIn.ShadowSVOpenSLESEnginePtr.class,
                        OpenSLStandIn.ShadowSVOpenSLESOutputMixNative.class,
                        OpenSLStandIn.ShadowSVOpenSLESOutputMixPtr.class,
                        OpenSLStandIn.ShadowSVFuseEqualizerJNI.class,
                        OpenSLStandIn.ShadowSVFuseEqualizerPtr.class,
                        OpenSLStandIn.ShadowSVFuseEqualizer.class,
                        OpenSLStandIn.ShadowSVFrequencyBandSRef.class,
                        OpenSLStandIn.ShadowSVFrequencyBandNative.class,
                        DecryptorStandIn.ShadowSVDecryptor.class,
                        DecryptorStandIn.ShadowSVDecryptorFactory.class,
                        DecryptorStandIn.ShadowSVDecryptorPtr.class,
                        DecryptorStandIn.ShadowSVDecryptorNative.class,
                        FootHillStandIn.ShadowFootHillConfig.class,
                        FootHillStandIn.ShadowSVFootHillSessionCtrlPtr.class,
                        FootHillStandIn.ShadowSVDataPtr.class,
                        FootHillStandIn.ShadowSVDataNative.class,
                        ShadowAudioTrackSession.class,
                        ShadowJobRunner.class)
                .setInstrumentedPackages("com.apple.android.music.renderer.javanative.",
                        "com.apple.android.music.foothill.javanative.")
                .build();
    }

    /** State of a std::shared_ptr binding: the object its get() returns. */
    public static class SharedPtr {
        /**
         * Unlike std::shared_ptr, nothing here counts references or frees the target; get()
         * returns whatever ptr() last stored.
         */
        Object target;
    }

    static <P> P ptr(P pointer, Object target) {
        ((SharedPtr) Shadow.extract(pointer)).target = target;
        return pointer;
    }
}
