package com.apple.android.music.playback.controller;

import com.apple.android.music.playback.model.MediaPlayerException;
import com.apple.android.music.playback.model.PlayerQueueItem;
import com.apple.android.music.playback.queue.PlaybackQueueItemProvider;

import java.util.List;

/**
 * Controller for basic playback operations.
 */

public interface MediaPlayerController {
    /**
     * Value indicating the current index is not set.
     */
    int INDEX_UNSET = -1;
    /**
     * Value indicating the current position is not set.
     */
    long POSITION_UNKNOWN = -1L;
    /**
     * Value indicating the duration is not known for the item.
     */
    long DURATION_UNKNOWN = -1L;

    /**
     * Releases the resources held by the player controller.
     */
    void release();

    /**
     * Adds a listener to receive controller events.
     *
     * @param listener {@link Listener} to add.
     *
     * @see #removeListener(Listener)
     */
    void addListener(Listener listener);

    /**
     * Removes a previously registered listener.
     *
     * @param listener {@link Listener} to remove.
     *
     * @see #addListener(Listener)
     */
    void removeListener(Listener listener);

    /**
     * Starts the playback of the current item in the queue.
     */
    void play();

    /**
     * Pauses the playback of the current item in the queue.
     *
     */
    void pause();

    /**
     * Stops the playback.
     */
    void stop();

    /**
     * Called to skip to next item in the queue.
     */
    void skipToNextItem();

    /**
     * Called to skip to the previous item in the queue.
     */
    void skipToPreviousItem();

    /**
     * Called to skip to the item corresponding to the provided ID.
     *
     * @param id The id of the PlayerQueueItem to skip to.
     */
    void skipToQueueItemWithId(long id);

    /**
     * Removes the queue item that has the given ID.
     */
    void removeQueueItemWithId(long id);

    /**
     * Moves the queue item with the id itemId before (position 2) or after the item with the id
     * targetItemId.
     */
    void moveQueueItemWithId(long itemId, long targetItemId, int position);

    /**
     * Called to seek to the specified point in the current item.
     *
     * @param position Position of where to seek in the current item.
     */
    void seekToPosition(long position);

    /**
     * @return The current playback state.
     *
     * @see Listener#onPlaybackStateChanged(MediaPlayerController, int, int)
     */
    int getPlaybackState();


    /**
     * @return The current shuffle mode.
     */
    int getShuffleMode();

    /**
     * Sets the shuffle mode.
     *
     * @param shuffleMode The desired shuffle mode.
     */
    void setShuffleMode(int shuffleMode);

    /**
     * Whether setShuffleMode may be called now.
     */
    boolean canSetShuffleMode();

    /**
     * @return The current repeat mode.
     */
    int getRepeatMode();

    /**
     * Sets the repeat mode.
     *
     * @param repeatMode The desired repeat mode.
     */
    void setRepeatMode(int repeatMode);

    /**
     * Whether setRepeatMode may be called now.
     */
    boolean canSetRepeatMode();

    /**
     * Whether seekToPosition may be called on the current item.
     */
    boolean canSeek();

    /**
     * Number of items in the playback queue.
     */
    int getPlaybackQueueItemCount();

    /**
     * Items currently in the playback queue.
     */
    List<PlayerQueueItem> getQueueItems();

    /**
     * Whether skipToNextItem may be called now.
     */
    boolean canSkipToNextItem();

    /**
     * Whether skipToPreviousItem may be called now.
     */
    boolean canSkipToPreviousItem();

    /**
     * Whether skipToQueueItemWithId may be called now.
     */
    boolean canSkipToQueueItem();

    /**
     * @return The playback queue index.
     */
    int getPlaybackQueueIndex();

    /**
     * @return The current item in the play queue.
     *
     * @see #getPlaybackQueueIndex()
     */
    PlayerQueueItem getCurrentItem();

    /**
     * @return the current container index.
     */
    int getCurrentContainerIndex();

    /**
     * @return the store ID for the current container in the play queue.
     */
    String getCurrentContainerStoreId();

    /**
     * @return the type of the current container.
     */
    int getCurrentContainerType();

    /**
     * @return The current playback position.
     */
    long getCurrentPosition();

    /**
     * @return The duration of the active item.
     */
    long getDuration();

    /**
     * @return The position up to which the active item is buffered.
     */
    long getBufferedPosition();

    /**
     * Returns the current playback rate.
     *
     * @return The current playback rate.
     *
     * @see Listener#onPlaybackStateChanged(MediaPlayerController, int, int)
     */
    float getPlaybackRate();

    /**
     * Returns whether the player is currently loading its source.
     *
     * @return Whether the player is currently loading its source.
     *
     * @see Listener#onBufferingStateChanged(MediaPlayerController, boolean)
     */
    boolean isBuffering();

    /**
     * Whether the current item is a live stream.
     */
    boolean isLiveStream();

    /**
     * Whether the queue may be edited, for example by removing or moving items.
     */
    boolean canEditPlaybackQueue();

    /**
     * Whether items may be added at the end of the queue.
     */
    boolean canAppendToPlaybackQueue();

    /**
     * Whether items may be added at the start of the queue.
     */
    boolean canPrependToPlaybackQueue();

    /**
     * Loads a queue from the provider, starts at playbackQueueIndex, and begins playing once ready
     * if playWhenReady is set.
     */
    void prepare(PlaybackQueueItemProvider playbackQueueItemProvider, int playbackQueueIndex, boolean playWhenReady);

    /**
     * Loads a queue from the provider, choosing whether to play once ready.
     */
    void prepare(PlaybackQueueItemProvider playbackQueueItemProvider, boolean playWhenReady);

    /**
     * Loads a queue from the provider.
     */
    void prepare(PlaybackQueueItemProvider playbackQueueItemProvider);

    /**
     * Inserts the provider's items at insertIndex in the current queue.
     */
    void addQueueItems(PlaybackQueueItemProvider playbackQueueItemProvider, int insertIndex);

    /**
     * Events.
     */
    interface Listener {
        /**
         * Called once the player has restored its saved state.
         */
        void onPlayerStateRestored(MediaPlayerController player);

        /**
         * Called when the state of player is changed.
         *
         * @param player The player the event is originated from.
         * @param state The new state.
         * @param reason The reason why playback state has changed.
         */
        void onPlaybackStateChanged(MediaPlayerController player,
                                    int state,
                                    int reason);

        /**
         * Called when playback has progressed.
         *
         * @param player The player the event is originated from.
         */
        void onPlaybackStateUpdated(MediaPlayerController player);

        /**
         * Signals the buffering state has change.
         *
         * @param player The player that has changed its buffering state.
         * @param buffering Whether the player is now buffering.
         */
        void onBufferingStateChanged(MediaPlayerController player,
                                     boolean buffering);

        /**
         * Called when an error occurs.
         *
         * @param player The player the error occurred in.
         * @param error Describes the error context.
         */
        void onPlaybackError(MediaPlayerController player, MediaPlayerException error);

        /**
         * Invoked when the playback queue has changed.
         * @param player Player which dispatched the change.
         * @param playbackQueueItems Current playback queue.
         */
        void onPlaybackQueueChanged(MediaPlayerController player,
                                              List<PlayerQueueItem> playbackQueueItems);

        /**
         * Reports items added to the queue; previousCount plus itemsAdded gives newTotalCount.
         */
        void onPlaybackQueueItemsAdded(MediaPlayerController player,
                                       int previousCount,
                                       int itemsAdded,
                                       int newTotalCount);

        /**
         * Called with the new mode after the shuffle mode changes.
         */
        void onPlaybackShuffleModeChanged(MediaPlayerController player,
                                          int shuffleMode);

        /**
         * Called with the new mode after the repeat mode changes.
         */
        void onPlaybackRepeatModeChanged(MediaPlayerController player,
                                         int newRepeatMode);

        /**
         * Signals that a queue item has finished playback.
         *
         * @param player The player dispatching the event.
         * @param playerQueueItem The item that has finished playback.
         * @param playbackDuration Duration of the item.
         */
        void onItemEnded(MediaPlayerController player,
                         PlayerQueueItem playerQueueItem,
                         long playbackDuration);

        /**
         * Invoked when current {@link PlayerQueueItem} changed.
         *
         * @param previousItem previous {@link PlayerQueueItem} in playQueue.
         * @param currentItem current {@link PlayerQueueItem} in playQueue.
         */
        void onCurrentItemChanged(MediaPlayerController player,
                                  PlayerQueueItem previousItem,
                                  PlayerQueueItem currentItem);

        /**
         * Invoked when metadata for current {@link PlayerQueueItem} is updated.
         *
         * @param playerQueueItem current {@link PlayerQueueItem} whose metadata is updated.
         */
        void onMetadataUpdated(MediaPlayerController player,
                               PlayerQueueItem playerQueueItem);
    }
}
