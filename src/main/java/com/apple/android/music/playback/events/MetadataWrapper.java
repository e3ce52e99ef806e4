/*
 * Holds one text cue so it can be passed on as an Object.
 */
package com.apple.android.music.playback.events;

import com.google.android.exoplayer2.text.Cue;

public class MetadataWrapper {

    private final Cue item;

    MetadataWrapper(final Cue item) {
        this.item = item;
    }
}
