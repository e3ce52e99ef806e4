/*
 * Binds the native SVAudioDecoderObserverJNI. It bundles the three Java callback function pointers
 * (buffer to fill, end of stream and error) into one observer, which SVAudioDecoderJNI.setObserver
 * accepts. Each nested class offers a static create that returns the observer inside a
 * std::shared_ptr.
 */
package com.apple.android.music.renderer.javanative;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include="SVAudioDecoderObserverJNI.h",
        link="androidappmusic")

public class SVFuseAudioDecoderObserver
{
    static
    {
        Loader.load();
    }

    @Namespace("")
    @Name("std::shared_ptr<SVAudioDecoderObserverJNI>")
    public static class SVAudioDecoderObserverPtr extends Pointer
    {
        /**
         * Maps to std::make_shared, so the native observer is constructed from the three callbacks
         * and owned by the returned shared_ptr.
         */
        @Namespace("")
        @ByVal
        @Name("std::make_shared<SVAudioDecoderObserverJNI>")
        public static native SVAudioDecoderObserverPtr create(SVBufferToBeFilledCallback callback, SVEndOfStreamCallback callback_e_o_s, SVErrorCallback callback_error);
    }

    @Name("SVAudioDecoderObserverJNI")
    public static class SVAudioDecoderObserver extends Pointer
    {
        /**
         * Static factory declared on the native class itself. It returns the same shared_ptr type
         * as the make_shared binding above.
         */
        @ByVal
        public static native SVAudioDecoderObserverPtr create(SVBufferToBeFilledCallback callback, SVEndOfStreamCallback callback_e_o_s, SVErrorCallback callback_error);
    }

}
