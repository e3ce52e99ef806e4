/*
 * Holds the audio output state for one playback session and picks one of two paths when
 * constructed. With the render v2 preference on, it opens an Android AudioTrack and keeps that
 * track's audio session id. Otherwise it creates an OpenSL ES engine, a random UUID and an
 * equalizer configured from the saved settings. getAudioRenderer lazily builds a
 * NativeAudioRenderer for the first path or an AudioTrackRenderer on the engine for the second,
 * then reuses it. A non-zero sessionId is how the rest of the code tells the two paths apart.
 */
package com.apple.android.music.renderer.session;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.AudioEffect;
import android.os.Handler;

import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.apple.android.music.playback.audio.AudioTrackRenderer;
import com.apple.android.music.playback.audio.NativeAudioRenderer;
import com.apple.android.music.playback.equalizer.Equalizer;
import com.apple.android.music.playback.equalizer.EqualizerSettings;
import com.apple.android.music.playback.session.PlaybackPreferences;
import com.apple.android.music.renderer.equalizer.AudioEqualizer;
import com.apple.android.music.renderer.javanative.SVOpenSLESEngine;

import java.util.UUID;

public class AudioSession {

    /**
     * Set only on the OpenSL ES path. It stays null when render v2 is enabled.
     */
    private UUID sessionUuid;

    /**
     * OpenSL ES engine passed to both the equalizer and the AudioTrackRenderer. It is null on the
     * AudioTrack path.
     */
    private SVOpenSLESEngine.SVOpenSLESEnginePtr engine;

    private Equalizer equalizer;

    private EqualizerSettings settings;

    private Renderer audioRenderer;

    /**
     * Audio session id of the AudioTrack opened on the render v2 path. It stays 0 on the other
     * path, and hasSessionId relies on that.
     */
    private int sessionId;

    private AudioTrack audioTrack;

    public AudioSession(EqualizerSettings settings, Context context) {
        String str = getClass().getSimpleName();
        str = "SVAudioSession() sessionID: " + this.sessionUuid;
        // The preference is read only here, so changing it later does not change an existing
        // session's path.
        if (PlaybackPreferences.getInstance(context).isRenderV2Enabled()){
            sessionId = openAudioTrack();
        }else {
            this.sessionUuid = UUID.randomUUID();
            this.settings = settings;
            this.engine = SVOpenSLESEngine.SVOpenSLESEngineNative.create();
            // Builds and configures the equalizer right away, because engine and settings are set
            // by this point. On the AudioTrack path, engine and settings are null, so a later
            // getEqualizer yields an equalizer that reports unsupported and applies no settings.
            this.equalizer = getEqualizer();
        }
        audioRenderer = null;
    }

    public UUID getSessionUuid() {
        return this.sessionUuid;
    }

    public Equalizer getEqualizer() {
        // Locks on the class object, so these calls serialize across all AudioSession instances
        // and with getAudioRenderer.
        synchronized (AudioSession.class) {
            if (equalizer == null) {
                String str = getClass().getSimpleName();
                str = "equalizer() with sessionID: " + this.sessionUuid;
                AudioEqualizer audioEqualizer = new AudioEqualizer(this.engine);
                equalizer = new Equalizer(audioEqualizer);
                // Order matters here. Enabling depends on both support and the user's setting. The
                // preset is applied next, then custom bands, so their levels are the last ones
                // written. Bass boost is applied last, and only when supported.
                if (this.settings != null) {
                    equalizer.setEnabled(equalizer.isSupported() && this.settings.isEnabled());
                    equalizer.setPreset(this.settings.getPreset());
                    if (this.settings.isCustom())
                        equalizer.setBands(this.settings.getBands());
                    if (equalizer.isBassBoostSupported())
                        equalizer.setBassBoostStrength(this.settings.getBassBoostStrength());
                }
            } else {
                String str = getClass().getSimpleName();
                str = "equalizer() cached sessionID: " + this.sessionUuid;
            }
            return equalizer;
        }
    }

    public Renderer getAudioRenderer(Handler handler, AudioRendererEventListener listener, Context context) {
        synchronized (AudioSession.class) {
            Object sessionLabel;
            // The renderer is created once per session. Later calls return it unchanged, whatever
            // handler, listener or context they pass.
            if (this.audioRenderer == null) {
                // A non-zero sessionId means the constructor took the render v2 AudioTrack path.
                if (sessionId != 0) {
                    String str = getClass().getSimpleName();
                    audioRenderer = new NativeAudioRenderer(AudioCapabilities.getCapabilities(context),
                            sessionId, handler, listener);

                    // Announce the session so system audio effect controls can attach to it
                    Intent intent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
                    intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION,
                            AudioSessionManager.getInstance().getSession().getSessionId());
                    intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.getPackageName());
                    context.sendBroadcast(intent);

                } else {
                    // On the OpenSL ES path, the renderer receives the same engine the equalizer
                    // was built on.
                    audioRenderer = new AudioTrackRenderer(handler, listener, engine);
                }

                String str1 = getClass().getSimpleName();
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("audioRenderer() with sessionID: ");
                // The label is the integer id on the AudioTrack path and the UUID otherwise.
                if (hasSessionId()) {
                    sessionLabel = this.sessionId;
                } else {
                    sessionLabel = this.sessionUuid;
                }
                stringBuilder.append(sessionLabel);
                stringBuilder.toString();
            } else {
                String str = getClass().getSimpleName();
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("audioRenderer() cached sessionID: ");
                sessionLabel = hasSessionId() ? this.sessionId : this.sessionUuid;
                stringBuilder.append(sessionLabel);
                stringBuilder.toString();
            }
            return this.audioRenderer;
        }
    }

    private int openAudioTrack() {
        // Asks the platform for the minimum buffer size for 44100 Hz stereo 16-bit PCM, then sizes
        // the streaming track to exactly that minimum.
        int bufferSize = AudioTrack.getMinBufferSize(44100,AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,44100,AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT,bufferSize,AudioTrack.MODE_STREAM);
        // Only the session id is returned. The track stays in the field and is not started here.
        return audioTrack.getAudioSessionId();
    }

    public int getSessionId() {
        return this.sessionId;
    }

    public boolean hasSessionId() {
        // 0 means no id, matching the default left on the OpenSL ES path.
        return this.sessionId != 0;
    }
}
