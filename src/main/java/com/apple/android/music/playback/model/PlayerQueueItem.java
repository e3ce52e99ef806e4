package com.apple.android.music.playback.model;

/**
 * An entry of the playback queue: the item and the id it has in the queue.
 */
public interface PlayerQueueItem {
    /**
     * This identifies the entry in the queue, separate from the item's store id.
     */
    long getPlaybackQueueId();

    PlayerMediaItem getItem();
}
