/*
 * Read-only view of the stored equalizer state, which EqualizerSettingsImpl provides.
 */
package com.apple.android.music.playback.equalizer;

import java.util.List;

public interface EqualizerSettings {
    int getPreset();

    List<EqualizerBand> getBands();

    boolean isCustom();

    boolean isEnabled();

    int getBassBoostStrength();
}
