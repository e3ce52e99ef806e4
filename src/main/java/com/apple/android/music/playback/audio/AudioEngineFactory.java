/*
 * Builds the AudioEngine for a native engine pointer by wrapping it in a new
 * FuseAudioRendererWrapper.
 */
package com.apple.android.music.playback.audio;

import com.apple.android.music.renderer.FuseAudioRendererWrapper;
import com.apple.android.music.renderer.javanative.SVOpenSLESEngine.SVOpenSLESEnginePtr;

public class AudioEngineFactory {
    public static AudioEngine create(SVOpenSLESEnginePtr enginePtr) {

        return new FuseAudioRendererWrapper(enginePtr);
    }
}
