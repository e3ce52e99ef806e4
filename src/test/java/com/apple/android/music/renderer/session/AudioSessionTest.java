/*
 * Sets equalizer values through AudioSession's Equalizer and reads them back from the native
 * engine's output mix. The preferences file is written first so that the renderv2 key is off when
 * the session is made. The static PlaybackPreferences instance is cleared on both sides of the
 * test.
 */
package com.apple.android.music.renderer.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.apple.android.music.playback.equalizer.Equalizer;
import com.apple.android.music.playback.equalizer.EqualizerBand;
import com.apple.android.music.playback.session.PlaybackPreferences;
import com.apple.android.music.renderer.javanative.SVFuseEqualizerJNI;
import com.apple.android.music.renderer.javanative.SVOpenSLESEngine;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioSessionTest {
    /** PlaybackPreferences keeps the first Application it is given; each test has a new one. */
    @Before
    @After
    public void forgetPreferences() throws Exception {
        Field preferences = PlaybackPreferences.class.getDeclaredField("INSTANCE");
        preferences.setAccessible(true);
        preferences.set(null, null);
    }

    @Test
    public void equalizerSettingsReadBackFromTheSession() {
        Context context = RuntimeEnvironment.getApplication();
        // The flag is written with commit, so it is stored before the AudioSession below is
        // created.
        context.getSharedPreferences("com.apple.android.music.playback_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("key_renderv2_enabled", false).commit();
        EqualizerBand band = new EqualizerBand() {
            @Override
            public int getFrequency() {
                return 2;
            }

            @Override
            public int getGain() {
                return 450;
            }
        };

        Equalizer equalizer = new AudioSession(null, context).getEqualizer();
        equalizer.setEnabled(true);
        equalizer.setPreset(3);
        equalizer.setBands(Collections.singletonList(band));
        equalizer.setBassBoostStrength(500);

        // The values are read from the engine's own output mix, reached through its native create
        // call rather than through the AudioSession. The check therefore covers what reached the
        // engine.
        SVFuseEqualizerJNI.SVFuseEqualizer session = SVOpenSLESEngine.SVOpenSLESEngineNative.create().get()
                .outputMix().get().equalizer().get();
        assertTrue(session.audioEffectsEnabled());
        assertEquals(3, session.getCurrentPreset());
        // The band's getFrequency returns 2, and the level is read from band index 2. The test
        // therefore takes the frequency value as the band index and the gain of 450 as that band's
        // level.
        assertEquals(450, session.getFrequencyBandByIdx(2).get().level());
        assertEquals(500, session.getBassBoostStrength());
    }
}
