package com.apple.android.music.renderer.javanative;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include="SVOpenSLESOutputMix.h",
        link="androidappmusic")
@Namespace("")
public class SVOpenSLESOutputMix {
    @Name("std::shared_ptr<SVOpenSLESOutputMix>")
    public static class SVOpenSLESOutputMixPtr extends Pointer {
        public native SVOpenSLESOutputMixNative get();
    }

    @Name("SVOpenSLESOutputMix")
    public static class SVOpenSLESOutputMixNative extends Pointer {
        @ByVal
        public native SVFuseEqualizerJNI.SVFuseEqualizerPtr equalizer();
    }
}
