/*
 * Stand-in for the device's audio session ids: Robolectric's AudioTrack leaves a new track without one,
 * where a device's audio system gives each track a non-zero id. Render-v2 takes the session id of a
 * track it opens (AudioSession), so this shadow hands out ids in turn; the rest is Robolectric's.
 */
package com.apple.android.music.shadows;

import android.media.AudioTrack;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowAudioTrackSession extends ShadowAudioTrack {
    private static int lastSessionId;

    @Override
    @Implementation
    protected int native_setup(Object audioTrack, Object attributes, int[] sampleRate, int channelMask,
            int channelIndexMask, int audioFormat, int buffSizeInBytes, int mode, int[] sessionId,
            Parcel attributionSource, long nativeAudioTrack, boolean offload, int encapsulationMode,
            Object tunerConfiguration, String opPackageName) {
        int result = super.native_setup(audioTrack, attributes, sampleRate, channelMask, channelIndexMask,
                audioFormat, buffSizeInBytes, mode, sessionId, attributionSource, nativeAudioTrack, offload,
                encapsulationMode, tunerConfiguration, opPackageName);
        if (sessionId[0] == 0) {
            sessionId[0] = ++lastSessionId;
        }
        return result;
    }
}
