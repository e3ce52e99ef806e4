package com.apple.android.music.renderer.session;

import com.apple.android.music.playback.equalizer.EqualizerSettingsImpl;
import com.apple.android.music.playback.session.PlaybackPreferences;

import java.lang.reflect.Field;

/**
 * The library's process-wide audio session, with the settings it was made from, outlives a test under
 * Robolectric, which starts each test on a new application and a clock set back to its start; its audio
 * sink would then wait for the clock to pass the time it last read. A test that plays drops them at its
 * end, as a new process starts without them.
 */
public final class ProcessAudioSession {
    private ProcessAudioSession() {
    }

    /**
     * Clears the session manager's session and the static equalizer-settings and preference
     * singletons.
     */
    public static void forget() throws ReflectiveOperationException {
        // The manager instance itself stays, and only its session is nulled.
        Field session = AudioSessionManager.class.getDeclaredField("session");
        session.setAccessible(true);
        session.set(AudioSessionManager.getInstance(), null);
        // Cleared, so the next test's settings and preferences bind to its own application.
        for (Field instance : new Field[]{EqualizerSettingsImpl.class.getDeclaredField("instance"),
                PlaybackPreferences.class.getDeclaredField("INSTANCE")}) {
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
