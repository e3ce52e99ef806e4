package com.apple.android.music.playback.queue;

import android.os.Handler;
import android.os.Parcelable;

import com.apple.android.music.playback.core.PlayerEnvironment;
import com.apple.android.music.playback.model.PlayerMediaItem;
import com.apple.android.music.playback.reporting.PlayActivityEventBuilder;

import java.io.Externalizable;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

/**
 * Defines the interface for a playback queue item provider.
 */
public interface PlaybackQueueItemProvider extends Parcelable, Externalizable {

    /**
     * Callback interface for provider state changes
     */
    interface ProviderListener {

        /**
         * Called when the provider completes its initial load
         * @param provider Load complete provider
         */
        void onLoaded(PlaybackQueueItemProvider provider);

        /**
         * Called when the provider fails to initialize
         * @param provider Provider that failed to initialize
         * @param exception Provider initialization error
         */
        void onLoadFailed(PlaybackQueueItemProvider provider, IOException exception);

        /**
         * Called when the items in this provider are in a refreshed state
         * @param provider Refresh complete provider instance
         */
        void onRefreshed(PlaybackQueueItemProvider provider);

        /**
         * Called when the item at the given index has changed
         * @param provider Changed provider
         * @param index Index where the track is changed
         */
        void onItemChanged(PlaybackQueueItemProvider provider, int index);

    }

    int getCount();

    PlayerMediaItem getItemAt(int index);

    /**
     * The handler is used only for its looper; callbacks are delivered on that thread.
     */
    void start(PlaybackQueue queue, PlayerEnvironment session, ExecutorService executor, Handler handler, ProviderListener listener);

    /**
     * Returns the collection based playback id when available.
     */
    String getPlaybackId();

    /**
     * Returns collection id type for playback id value.
     */
    int getIdType();

    /**
     * Returns the start item index
     * @return Start item index
     */
    int getStartItemIndex();

    /**
     * Returns the shuffle mode for this provider
     * @return Shuffle mode
     */
    int getShuffleMode();

    /**
     * Sets the shuffle mode for this provider
     */
    void setShuffleMode(int shuffleMode);

    /**
     * Returns the last index for this provider
     * @return Last index
     */
    int getLastIndex();

    /**
     * Sets the index for currently playing song
     * @param index Playing index
     */
    void setCurrentIndex(int index);

    /**
     * Returns the index of currently played item
     * @return Item index
     */
    int getCurrentIndex();

    void populateReport(PlayActivityEventBuilder builder, int index);

    /**
     * When the flag is true, cached storage for this provider is also discarded, not just
     * listeners and cursors.
     */
    void release(boolean cacheRelease);

    boolean isIndexAllowed(final int index);

    boolean isLoopable();
}
