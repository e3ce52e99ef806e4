/*
 * Forwards equalizer and bass-boost calls to an EqualizerControl. With a null control, the setters
 * do nothing and both support queries return false.
 */
package com.apple.android.music.playback.equalizer;

import java.util.List;

public class Equalizer {
    private EqualizerControl control;

    public Equalizer(EqualizerControl equalizerControl) {
        this.control = equalizerControl;
    }

    public boolean isSupported() {
        return null != control && control.isSupported();
    }

    public boolean isBassBoostSupported() {
        return null != control && control.isBassBoostSupported();
    }

    public void setEnabled(boolean enable) {
        if (null != control) {
            control.setEnabled(enable);
        }
    }

    public void setPreset(int preset) {
        if (null != control) {
            control.setPreset(preset);
        }
    }

    public void setBands(List<EqualizerBand> bands) {
        if (null != control) {
            control.setBands(bands);
        }
    }

    public void setBassBoostStrength(int strength) {
        if (null != control) {
            control.setBassBoostStrength(strength);
        }
    }
}
