package com.apple.android.music.renderer.equalizer;

import com.apple.android.music.playback.equalizer.EqualizerBand;
import com.apple.android.music.playback.equalizer.EqualizerControl;
import com.apple.android.music.renderer.javanative.SVFuseEqualizerJNI;
import com.apple.android.music.renderer.javanative.SVOpenSLESEngine;
import com.apple.android.music.renderer.javanative.SVOpenSLESOutputMix;

import java.util.Iterator;
import java.util.List;

/**
 * Adapts the native equalizer from an OpenSL ES output mix; every call is a no-op or returns false
 * when no native equalizer could be obtained.
 */
public class AudioEqualizer implements EqualizerControl {
    private static final String TAG = AudioEqualizer.class.getSimpleName();

    private SVFuseEqualizerJNI.SVFuseEqualizerPtr equalizer;

    public AudioEqualizer(SVOpenSLESEngine.SVOpenSLESEnginePtr paramSVOpenSLESEnginePtr) {
        // Each link of the engine, output mix and equalizer chain may be null, and a missing link
        // leaves equalizer null.
        if (paramSVOpenSLESEnginePtr != null && paramSVOpenSLESEnginePtr.get() != null) {
            SVOpenSLESOutputMix.SVOpenSLESOutputMixPtr sVOpenSLESOutputMixPtr = paramSVOpenSLESEnginePtr.get().outputMix();
            if (sVOpenSLESOutputMixPtr != null && sVOpenSLESOutputMixPtr.get() != null)
                this.equalizer = sVOpenSLESOutputMixPtr.get().equalizer();
        }
    }

    @Override
    public boolean isSupported() {
        // Only the wrapper pointer is null-checked; get() is assumed to return a live object.
        return (this.equalizer != null) ? this.equalizer.get().isEqualizerSupported() : false;
    }

    @Override
    public boolean isBassBoostSupported() {
        return (this.equalizer != null) ? this.equalizer.get().isBassBoostSupported() : false;
    }

    @Override
    public void setEnabled(boolean paramBoolean) {
        if (this.equalizer != null) {
            // native SVEqualizer call
            this.equalizer.get().enableAudioEffects(paramBoolean);
        }
    }

    public void setFrequencyBandLevel2(int paramInt1, int paramInt2) {
        if (this.equalizer != null)
            this.equalizer.get().setFrequencyBandLevel((int)paramInt1, (int)paramInt2);
    }

    @Override
    public void setPreset(int paramInt) {
        // A native failure here is caught and reported only by building an exception that is never
        // thrown, so callers see no error.
        if (this.equalizer != null) {
            try {
                // native SVEqualizer call
                this.equalizer.get().setEqualizerPreset(paramInt);
                return;
            } catch (Exception exception) {
                String str = "setEqualizerPreset() ERROR invalid equalizer reporting error " + exception.getMessage();
                new EqualizerException(str);
            }
        }
    }

    @Override
    public void setBands(List<EqualizerBand> paramList) {
        // A null list is ignored; each band is applied in list order, and a later duplicate index
        // overwrites an earlier one.
        if (paramList != null) {
            Iterator<EqualizerBand> iterator = paramList.iterator();
            while (iterator.hasNext()) {
                EqualizerBand equalizerBand = iterator.next();
                setFrequencyBandLevel2(equalizerBand.getFrequency(), equalizerBand.getGain());
            }
        }
    }

    @Override
    public void setBassBoostStrength(int paramInt) {
        if (this.equalizer != null)
            this.equalizer.get().setBassBoostStrength(paramInt);
    }

    private static class EqualizerException extends Exception {
        EqualizerException(String param1String) {
            super(param1String);
        }
    }
}
