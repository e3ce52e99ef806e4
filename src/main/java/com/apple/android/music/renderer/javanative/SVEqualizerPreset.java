package com.apple.android.music.renderer.javanative;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include="SVEqualizer.h",
        link="androidappmusic")
@Namespace("")
public class SVEqualizerPreset {
    @Name("std::vector<SVEqualizerPreset>")
    public static class SVEqualizerPresetsVector extends Pointer {
    }
}
