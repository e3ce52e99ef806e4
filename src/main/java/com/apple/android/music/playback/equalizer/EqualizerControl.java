/*
 * Operations that Equalizer forwards to: preset, bands, on/off, bass boost and support checks.
 */
package com.apple.android.music.playback.equalizer;

import java.util.List;

public interface EqualizerControl {
    void setPreset(int preset);

    void setBands(List<EqualizerBand> bands);

    void setEnabled(boolean enabled);

    boolean isSupported();

    void setBassBoostStrength(int strength);

    boolean isBassBoostSupported();
}
