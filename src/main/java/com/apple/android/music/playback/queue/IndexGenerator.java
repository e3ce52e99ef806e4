package com.apple.android.music.playback.queue;

/**
 * Represents index generator interface
 * @hide
 */
interface IndexGenerator {

    int nextIndex();

}
