package com.apple.android.music.playback.events;

import com.a.a.a.h.a_2;

/**
 * Holds one metadata item for listeners of MetadataEventDispatcher.
 */
public class MetadataWrapper {

    private final a_2 item;

    MetadataWrapper(final a_2 item) {
        this.item = item;
    }
}
