/*
 * Lazily created, process-wide singleton that holds at most one AudioSession. createSession builds
 * the session on the first call and returns that same session afterwards. Every read and write of
 * the session locks on AudioSessionManager.class.
 */
package com.apple.android.music.renderer.session;

import android.content.Context;

import com.apple.android.music.playback.equalizer.EqualizerSettings;

import java.util.UUID;

public class AudioSessionManager {
    private static AudioSessionManager instance;

    private AudioSession session = null;

    public static AudioSessionManager getInstance() {
        // The instance is created inside the class lock, so concurrent first calls end up with one
        // manager.
        synchronized (AudioSessionManager.class) {
            if (instance == null)
                instance = new AudioSessionManager();
        }
        return instance;
    }
    private AudioSessionManager() {
    }

    public AudioSession createSession(EqualizerSettings settings, Context context) {
        synchronized (AudioSessionManager.class) {
            // Later calls return the existing session and ignore the settings and context they
            // pass.
            if (this.session == null)
                this.session = new AudioSession(settings, context);
            return this.session;
        }
    }

    public AudioSession getSession() {
        synchronized (AudioSessionManager.class) {
            return this.session;
        }
    }

    /**
     * Returns the current session, which may be null; a UUID that does not match that of an
     * OpenSL ES session throws IllegalArgumentException.
     */
    public AudioSession getSessionById(UUID sessionUuid) {
        synchronized (AudioSessionManager.class) {
            // Only a session without an integer id is compared against the UUID. An AudioTrack
            // session, or a null session, is returned for any UUID, null included.
            if (this.session != null && !this.session.hasSessionId() && !this.session.getSessionUuid().equals(sessionUuid))
                throw new IllegalArgumentException("Invalid audioSession id");
            return this.session;
        }
    }
}
