/*
 * Binds the native SVAudioRenderer interface and its SVAudioRendererImpl implementation, which is
 * constructed on an OpenSL ES engine. The calls follow the decoder's lifecycle: init with a
 * decoder config, set a renderer observer, then enqueue samples, decryption data and config
 * changes. start, pause, stop and reset drive playback, and setVolume is added. All behaviour
 * lives on the native side.
 */
package com.apple.android.music.renderer.javanative;

import java.nio.ByteBuffer;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include={"SVAudioRenderer.h","SVAudioRendererImpl.h", "SVAudioRendererObserver.h", "SVBuffer.h", "SVAudioSample.h"},
        link={"androidappmusic"})
@Namespace("")
public class SVFuseAudioRendererJNI
{
    static
    {
        Loader.load();
    }

    // Declares no allocate, so a Java instance backed by a native renderer comes from
    // SVFuseAudioRendererImpl.
    @Name("SVAudioRenderer")
    public static class SVFuseAudioRenderer extends Pointer
    {
        @ByVal
        public native SVError init(@ByRef @Const SVAudioDecoderConfig.SVAudioDecoderConfigSRef audioConfig);
        @ByVal
        public native SVError discardData(long reason);
        @ByVal
        public native SVError start();
        @ByVal
        public native SVError pause();
        @ByVal
        public native SVError stop();
        @ByVal
        public native SVError reset();
        public native @Cast("int8_t") int state();
        public native boolean hasPendingData();
        public native void enqueueDecryptionData(@ByRef @Const int iv, @Cast("const uint8_t*") byte[] key, @ByRef @Cast("uint32_t") @Const int key_size, @Cast("const uint8_t*") byte[] iv_out, @ByRef @Cast("uint32_t") @Const int iv_size);
        public native void setRendererObserver(@ByRef @Const SVFuseAudioRendererObserver.SVAudioRendererObserverPtr observer);
        public native @Cast("int8_t") int enqueueAudioConfigChange(@ByRef @Const long presentationTime, @ByRef @Const SVAudioDecoderConfig.SVAudioDecoderConfigSRef audioConfig);
        /**
         * Uses the same argument layout as SVAudioDecoderJNI.enqueueSample. Java ints and longs
         * are cast to unsigned native types, and the int8_t result comes back sign-extended into a
         * Java int.
         */
        public native @Cast("int8_t") int enqueueSample(@ByRef @Cast("uint8_t") @Const int flags, @ByRef @Cast("uint64_t") @Const long presentation_time_us, @ByRef @Cast("uint64_t") @Const long duration_us, @Cast("const uint8_t*") ByteBuffer data, @ByRef @Cast("uint32_t") @Const int data_size, boolean key_sample);
        public native void setVolume(@ByRef @Const float volume);

    }
    @Name("SVAudioRendererImpl")
    public static class SVFuseAudioRendererImpl extends SVFuseAudioRenderer {
        /**
         * allocate builds the native SVAudioRendererImpl from the engine's shared_ptr, which is
         * passed as a const reference.
         */
        public SVFuseAudioRendererImpl(SVOpenSLESEngine.SVOpenSLESEnginePtr engine) {
            allocate(engine);
        }
        private native void allocate(@ByRef @Const SVOpenSLESEngine.SVOpenSLESEnginePtr engine);
    }
}
