package com.apple.android.music.playback.model;

import com.apple.android.music.playback.queue.PlaybackQueueItemProvider;

/**
 * A new queue was refused because items of the current queue are still to come.
 */
public final class PendingProviderRequest extends Exception {
    public PendingProviderRequest(PlaybackQueueItemProvider provider, int pendingCount) {
        // The provider appears by its toString in the message.
        super(pendingCount + " items are still pending in the queue of " + provider);
    }
}
