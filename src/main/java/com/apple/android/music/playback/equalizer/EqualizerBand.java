/*
 * A band as a frequency and a gain; it is Serializable so bands can be read back with
 * ObjectInputStream.
 */
package com.apple.android.music.playback.equalizer;

import java.io.Serializable;

public interface EqualizerBand extends Serializable {
    int getFrequency();
    int getGain();
}
