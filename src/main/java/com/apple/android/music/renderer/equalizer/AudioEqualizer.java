/*
 * Adapts the native equalizer, reached through an OpenSL ES engine's output mix, to the
 * EqualizerControl interface. The constructor looks up the equalizer handle once. Every later call
 * forwards to that handle only when it is non-null, so a missing engine or output mix turns
 * queries into false and setters into no-ops.
 */
package com.apple.android.music.renderer.equalizer;

import com.apple.android.music.playback.equalizer.EqualizerBand;
import com.apple.android.music.playback.equalizer.EqualizerControl;
import com.apple.android.music.renderer.javanative.SVFuseEqualizerJNI;
import com.apple.android.music.renderer.javanative.SVOpenSLESEngine;
import com.apple.android.music.renderer.javanative.SVOpenSLESOutputMix;

import java.util.Iterator;
import java.util.List;

public class AudioEqualizer implements EqualizerControl {
    private static final String TAG = AudioEqualizer.class.getSimpleName();

    /**
     * Shared handle to the native equalizer. It stays null when the engine or its output mix is
     * absent, and every method checks it, directly or through setFrequencyBandLevel, before use.
     */
    private SVFuseEqualizerJNI.SVFuseEqualizerPtr equalizer;

    public AudioEqualizer(SVOpenSLESEngine.SVOpenSLESEnginePtr engine) {
        // Both the pointer wrapper and its get() result are checked, because the code treats a
        // wrapper that holds no object the same as no wrapper.
        if (engine != null && engine.get() != null) {
            SVOpenSLESOutputMix.SVOpenSLESOutputMixPtr outputMix = engine.get().outputMix();
            if (outputMix != null && outputMix.get() != null)
                this.equalizer = outputMix.get().equalizer();
        }
    }

    @Override
    public boolean isSupported() {
        // Returns false rather than failing when the constructor found no native equalizer.
        return (this.equalizer != null) ? this.equalizer.get().isEqualizerSupported() : false;
    }

    @Override
    public boolean isBassBoostSupported() {
        return (this.equalizer != null) ? this.equalizer.get().isBassBoostSupported() : false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (this.equalizer != null) {
            // native SVEqualizer call
            this.equalizer.get().enableAudioEffects(enabled);
        }
    }

    public void setFrequencyBandLevel(int index, int level) {
        if (this.equalizer != null)
            this.equalizer.get().setFrequencyBandLevel(index, level);
    }

    @Override
    public void setPreset(int preset) {
        // Any exception from the native call is caught and not rethrown, so a failing preset never
        // reaches the caller.
        if (this.equalizer != null) {
            try {
                // native SVEqualizer call
                this.equalizer.get().setEqualizerPreset(preset);
                return;
            } catch (Exception exception) {
                String str = "setEqualizerPreset() ERROR invalid equalizer reporting error " + exception.getMessage();
                new EqualizerException(str);
            }
        }
    }

    @Override
    public void setBands(List<EqualizerBand> bands) {
        // A null list is ignored. Bands are applied in list order, so a later entry with the same
        // frequency value overwrites an earlier one.
        if (bands != null) {
            Iterator<EqualizerBand> iterator = bands.iterator();
            while (iterator.hasNext()) {
                EqualizerBand equalizerBand = iterator.next();
                setFrequencyBandLevel(equalizerBand.getFrequency(), equalizerBand.getGain());
            }
        }
    }

    @Override
    public void setBassBoostStrength(int strength) {
        if (this.equalizer != null)
            this.equalizer.get().setBassBoostStrength(strength);
    }

    private static class EqualizerException extends Exception {
        EqualizerException(String message) {
            super(message);
        }
    }
}
