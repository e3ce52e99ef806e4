/*
 * Pairs a media item with its playback queue id and exposes the pair as a PlayerQueueItem. Both
 * values are fixed at construction and returned as given.
 */
package com.apple.android.music.playback.queue;

import com.apple.android.music.playback.model.PlayerMediaItem;
import com.apple.android.music.playback.model.PlayerQueueItem;

/**
 * Package local simple player queue item
 * @hide
 */
/* package */  final class SimplePlayerQueueItem implements PlayerQueueItem {

    private final long playbackQueueId;
    private final PlayerMediaItem item;

    SimplePlayerQueueItem(PlayerMediaItem item, long playbackQueueId) {
        this.item = item;
        this.playbackQueueId = playbackQueueId;
    }

    @Override
    public long getPlaybackQueueId() {
        return playbackQueueId;
    }

    @Override
    public PlayerMediaItem getItem() {
        return item;
    }

}
