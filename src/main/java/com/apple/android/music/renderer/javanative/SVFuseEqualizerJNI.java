/*
 * Binds the native SVEqualizer and its std::shared_ptr holder. AudioEqualizer gets the shared_ptr
 * from the output mix and reaches SVFuseEqualizer through get(). Besides the setters, it exposes
 * queries for presets, bands, the current preset, supported features, effect state and bass boost
 * strength.
 */
package com.apple.android.music.renderer.javanative;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include="SVEqualizer.h",
        link="androidappmusic")
@Namespace("")
public class SVFuseEqualizerJNI {
    static
    {
        Loader.load();
    }

    @Name("std::shared_ptr<SVEqualizer>")
    public static class SVFuseEqualizerPtr extends Pointer {
        /**
         * Returns the SVEqualizer the shared_ptr points to. AudioEqualizer calls this on every
         * operation rather than keeping the result.
         */
        public native SVFuseEqualizer get();
    }

    @Name("SVEqualizer")
    public static class SVFuseEqualizer extends Pointer {
        public native void enableAudioEffects(@ByRef @Const boolean isEnabled);
        @Const @ByRef public native SVEqualizerPreset.SVEqualizerPresetsVector getEqualizerPresets();
        public native int getCurrentPreset();
        public native boolean isEqualizerSupported();
        public native boolean isBassBoostSupported();
        public native boolean isSurroundSoundSupported();
        @Const @ByRef public native SVFrequencyBand.SVFrequencyBandsVector getFrequencyBands();
        public native @Const @ByRef SVFrequencyBand.SVFrequencyBandSRef getFrequencyBandByIdx(@ByRef @Cast("uint32_t") @Const int index);
        /**
         * Index and level are cast to uint32_t. A negative Java level such as -300 therefore
         * reaches native code as 4294966996.
         */
        public native void setFrequencyBandLevel(@ByRef @Cast("uint32_t") @Const int index, @ByRef @Cast("uint32_t") @Const int level);
        /**
         * The preset is cast to a signed int32_t, unlike the band and bass boost values.
         */
        public native void setEqualizerPreset(@ByRef @Cast("int32_t") @Const int preset);
        public native void setBassBoostStrength(@ByRef @Cast("uint32_t") @Const int level);
        public native boolean audioEffectsEnabled();
        public native int getBassBoostStrength();
    }
}
