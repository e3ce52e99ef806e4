/*
 * Process-wide settings that take the preset index from PlaybackPreferences when created, load
 * custom bands from a serialized file in the app's files directory, and read the enabled flag and
 * bass boost from preferences on every call.
 */
package com.apple.android.music.playback.equalizer;

import android.content.Context;

import com.apple.android.music.playback.session.PlaybackPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

public class EqualizerSettingsImpl implements EqualizerSettings {
    private static final String TAG = EqualizerSettingsImpl.class.getSimpleName();

    private static EqualizerSettingsImpl instance;

    private final Context context;
    private List<EqualizerBand> bands;
    private PlaybackPreferences settings;
    private int presetIndex;

    /**
     * The first Context given builds the single instance; later Context arguments are ignored.
     */
    public static EqualizerSettingsImpl getInstance(Context context) {
        synchronized (EqualizerSettingsImpl.class) {
            if (instance == null) {
                instance = new EqualizerSettingsImpl(context);
            }
            return instance;
        }
    }

    private EqualizerSettingsImpl(Context context) {
        this.context = context;
        this.settings = PlaybackPreferences.getInstance(context);
        // The preset is cached here, so later changes in preferences are not seen by getPreset.
        this.presetIndex = settings.getEqPresetIndex();
        this.loadBands(context);
    }

    private void loadBands(Context context) {
        FileInputStream fileStream = null;
        ObjectInputStream inputStream = null;
        try {
            // The file holds an int, then a band count, then that many serialized EqualizerBand
            // objects.
            File file = new File(context.getFilesDir(), "eq_config");
            fileStream = new FileInputStream(file);
            inputStream = new ObjectInputStream(fileStream);

            int version = inputStream.readInt();

            int count = inputStream.readInt();
            if (count > 0) {
                // The list is assigned before the loop, so a read that fails partway leaves the
                // bands read so far; a count of zero or less, or a missing file, leaves bands
                // null.
                bands = new ArrayList<EqualizerBand>(count);

                for (int i = 0; i < count; i++) {
                    EqualizerBand band = (EqualizerBand)inputStream.readObject();
                    bands.add(band);
                }
            }
        } catch (IOException e) {
            // ignore - bands stay unset
        } catch (ClassNotFoundException e) {
            // ignore - bands stay unset
        } finally {
            // Closing the ObjectInputStream also closes the file stream, so that stream is closed
            // on its own only when the object stream was never made.
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            } else if (null != fileStream) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    @Override
    public int getPreset() {
        return presetIndex;
    }

    @Override
    public List<EqualizerBand> getBands() {
        // May be null when no bands file was loaded.
        return bands;
    }

    @Override
    public boolean isCustom() {
        // A preset index of -1 marks custom bands.
        return presetIndex == -1;
    }

    @Override
    public boolean isEnabled() {
        return settings.isEqEnabled();
    }

    @Override
    public int getBassBoostStrength() {
        return settings.getEqBassBoost();
    }
}
