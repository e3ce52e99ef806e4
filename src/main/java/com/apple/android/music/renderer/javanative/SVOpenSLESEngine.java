package com.apple.android.music.renderer.javanative;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include="SVOpenSLESEngine.h",
        link="androidappmusic")
@Namespace("")
public class SVOpenSLESEngine {
    @Name("std::shared_ptr<SVOpenSLESEngine>")
    public static class SVOpenSLESEnginePtr extends Pointer {
        public native SVOpenSLESEngineNative get();
    }

    @Name("SVOpenSLESEngine")
    public static class SVOpenSLESEngineNative extends Pointer {
        @ByVal
        public static native SVOpenSLESEnginePtr create();
        @ByVal
        public native SVOpenSLESOutputMix.SVOpenSLESOutputMixPtr outputMix();
    }
}
