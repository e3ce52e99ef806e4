package com.apple.android.music.playback.queue;

import android.database.sqlite.SQLiteDatabase;

import com.apple.android.music.playback.model.PlayerQueueItem;
import com.apple.android.music.playback.reporting.PlayActivityEventBuilder;

import java.util.List;

/**
 * Base interface for a playback queue implementation
 */
public interface PlaybackQueue {

    /**
     * Callback interface for reporting playback queue state and playback state changes
     */
    interface PlaybackQueueListener {
        void onError(PlaybackQueue queue, Exception exception);

        void onProviderFailed(PlaybackQueue queue, PlaybackQueueItemProvider provider, Exception exception);

        void onQueueUpdated(PlaybackQueue queue);

        void onRangeMoved(PlaybackQueue queue, int fromIndex, int toIndex, int range);

        void onItemAdded(PlaybackQueue queue, int rangeStart);

        void onItemRemoved(PlaybackQueue queue, int index);

        void onIndexAdvanced(PlaybackQueue queue, int oldIndex);

        void onPlaybackIndexChanged(PlaybackQueue queue, int newIndex);

        void onItemPlayed(PlaybackQueue queue, PlayerQueueItem item);
    }

    void addListener(PlaybackQueueListener listener);

    void removeListener(PlaybackQueueListener listener);

    /**
     * Backing store that providers use for their cached rows.
     */
    SQLiteDatabase getDatabase();

    void insertProvider(PlaybackQueueItemProvider queueItemProvider, @PlaybackQueueInsertionType int insertionType);

    void seekTo(int playbackId);

    int getPlayingIndex();

    PlayerQueueItem getQueueItem(int playbackIndex);

    int getFirstPlayableIndex();

    int getItemCount();

    void setRepeatMode(int repeatMode);

    /**
     * Returns true if items of this playback queue may be removed or moved
     */
    boolean isEditable();

    void moveItem(int index, int posn);

    /**
     * Moves the entry with the id fromQueueId before (offset 2) or after the entry with the id toQueueId.
     */
    void moveByQueueId(long fromQueueId, long toQueueId, int offset);

    String getStoreIdAt(int index);

    int getItemIndexAt(int index);

    /**
     * Returns true if the item at index is in a playable state
     */
    boolean isPlayableAt(int index);

    void setShuffleMode(int shuffleMode);

    void removeByQueueId(long queueEntryId);

    void populateReport(PlayActivityEventBuilder builder, int index);

    /**
     * Returns true if the repeat mode of this queue may be set
     */
    boolean canSetRepeatMode();

    /**
     * Returns playback shuffle mode for this queue
     * @return Shuffle mode
     */
    int getShuffleMode();

    boolean canSetShuffleMode();

    int getRepeatMode();

    /**
     * Returns the group index for the given query position value
     * @param queryPosition Query positon
     */
    int getGroupIndex(int queryPosition);

    /**
     * Returns the index of the playable item before {playbackIndex}
     * @param playbackIndex Playback index
     */
    int getPreviousPlayableIndex(int playbackIndex);

    /**
     * Returns the query position value for the given group index
     * @param groupIndex Group index
     * @return Query position for the given group index
     */
    int getPositionAt(int groupIndex);

    /**
     * Returns the index of the playable item after {playbackIndex}
     * @param playbackIndex Playback index
     * @return Playback index
     */
    int getNextPlayableIndex(int playbackIndex);

    /**
     * Returns true if the give group index is in a valid state
     * @param groupIndex Group index
     * @return True if the give group index is valid
     */
    boolean isIndexValid(int groupIndex);

    /**
     * Returns the container type for the item at {index}
     * @param index Playback index
     * @return Container type
     */
    int getContainerTypeAt(int index);

    /**
     * Returns the queue id for the item at {playingIndex}
     * @param playingIndex Playback index
     * @return Queue id
     */
    long getQueueIdAt(int playingIndex);

    /**
     * Returns the queue index for the given queue id
     * @param queueId Queue id
     * @return Playback index
     */
    int indexOfQueueId(long queueId);

    /**
     * Returns the queue index for the given playback id
     * @param playbackId Playback id
     * @return Playback index
     */
    int indexOfPlaybackId(long playbackId);

    /**
     * Restores the saved playback queue.
     */
    void restore();


    /**
     * Releases the queue and all providers
     */
    void releaseQueue();

    /**
     * Returns a list of all local playback queue items
     */
    List<PlayerQueueItem> getAllItems();
}
