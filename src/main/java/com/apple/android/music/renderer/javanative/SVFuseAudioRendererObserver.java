package com.apple.android.music.renderer.javanative;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include="SVAudioRendererObserverJNI.h",
        link="androidappmusic")

public class SVFuseAudioRendererObserver
{
    @Namespace("")
    @Name("std::shared_ptr<SVAudioRendererObserverJNI>")
    public static class SVAudioRendererObserverPtr extends Pointer
    {
    }

    @Name("SVAudioRendererObserverJNI")
    public static class SVAudioRendererObserver extends Pointer
    {
        /**
         * As with the decoder observer, the callbacks must stay reachable from Java while native
         * code holds them.
         */
        @ByVal
        public static native SVAudioRendererObserverPtr create(SVBufferToBeFilledCallback callback, SVPlaybackPositionCallback callback_position, SVEndOfStreamCallback callback_e_o_s, SVErrorCallback callback_error);
    }
}
