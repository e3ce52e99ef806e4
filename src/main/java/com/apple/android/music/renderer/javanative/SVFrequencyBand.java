package com.apple.android.music.renderer.javanative;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include="SVEqualizer.h",
        link="androidappmusic")
@Namespace("")
public class SVFrequencyBand {
    @Name("std::vector<std::shared_ptr<SVFrequencyBand> >")
    public static class SVFrequencyBandsVector extends Pointer {
    }

    @Name("std::shared_ptr<SVFrequencyBand>")
    public static class SVFrequencyBandSRef extends Pointer {
        public native SVFrequencyBandNative get();
    }

    @Name("SVFrequencyBand")
    public static class SVFrequencyBandNative extends Pointer {
        public native @Cast("uint32_t") int level();
    }
}
