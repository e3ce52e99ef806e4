/*
 * Stand-in for the device's audio session ids: Robolectric's AudioTrack leaves a new track without one,
 * where a device's audio system gives each track a non-zero id. Render-v2 takes the session id of a
 * track it opens (AudioSession), so this shadow hands out ids in turn. Robolectric's track also counts
 * what is written as played at once; here it plays out as the clock runs while the track plays, as a
 * device's does. The rest is Robolectric's.
 */
package com.apple.android.music.shadows;

import android.media.AudioTrack;
import android.os.Parcel;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowAudioTrackSession extends ShadowAudioTrack {
    private static int lastSessionId;
    @RealObject
    private AudioTrack track;
    private long playedFrames;
    private long clockMs;
    private boolean dry;

    @Override
    @Implementation
    protected int native_setup(Object audioTrack, Object attributes, int[] sampleRate, int channelMask,
            int channelIndexMask, int audioFormat, int buffSizeInBytes, int mode, int[] sessionId,
            Parcel attributionSource, long nativeAudioTrack, boolean offload, int encapsulationMode,
            Object tunerConfiguration, String opPackageName) {
        int result = super.native_setup(audioTrack, attributes, sampleRate, channelMask, channelIndexMask,
                audioFormat, buffSizeInBytes, mode, sessionId, attributionSource, nativeAudioTrack, offload,
                encapsulationMode, tunerConfiguration, opPackageName);
        // 0 asks for a new session (AudioManager.AUDIO_SESSION_ID_GENERATE), which a device fills
        // in; an id passed in is kept as given.
        if (sessionId[0] == 0) {
            sessionId[0] = ++lastSessionId;
        }
        return result;
    }

    @Override
    @Implementation
    protected void play() {
        super.play();
        clockMs = SystemClock.uptimeMillis();
        dry = true;
    }

    /** A track that starts, or ran dry, plays on from the next reading after frames come. */
    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        long now = SystemClock.uptimeMillis();
        int written = super.getPlaybackHeadPosition();
        if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && !dry) {
            playedFrames += (now - clockMs) * track.getSampleRate() / 1000;
        }
        clockMs = now;
        playedFrames = Math.min(playedFrames, written);
        dry = playedFrames == written;
        return (int) playedFrames;
    }
}
