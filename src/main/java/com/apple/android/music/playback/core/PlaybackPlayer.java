/*
 * Defines the contract of a queue-based media player: queue editing and navigation, transport
 * control, state queries, capability checks and a listener for events. Items enter through a
 * PlaybackQueueItemProvider with an insertion type, via prepare or addQueueItems. Playback is then
 * driven with play, pause, seekTo, skip and stop. Modes, states and insertion types are plain ints
 * whose values are left to the implementation. The nested PlaybackListener receives state, queue,
 * progress and error events, each along with the player that raised it.
 */
package com.apple.android.music.playback.core;

import android.os.Handler;
import android.view.Surface;

import com.apple.android.music.playback.tracks.TrackMetadata;
import com.apple.android.music.playback.model.MediaPlayerException;
import com.apple.android.music.playback.model.OutputRoute;
import com.apple.android.music.playback.model.PlayerQueueItem;
import com.apple.android.music.playback.queue.PlaybackQueueItemProvider;
import com.apple.android.music.playback.reporting.PlayActivityEventBuilder;

import java.util.List;
import java.util.Set;

public interface PlaybackPlayer {
    void addListener(PlaybackListener listener);

    void populatePlayActivityEvent(PlayActivityEventBuilder builder, int index);

    int getPlaybackQueueItemCount();

    long getBufferedPosition();

    int getPreviousItemIndex();

    PlayerQueueItem getCurrentItem();

    int getPlaybackState();

    long getCurrentPosition();

    long getDuration();

    int getRepeatMode();

    PlayerQueueItem getItemAt(int index);

    int getCurrentContainerType();

    List<PlayerQueueItem> getQueueItems();

    int getPlaybackQueueIndex();

    int getCurrentContainerIndex();

    String getCurrentContainerStoreId();

    float getPlaybackRate();

    int getNextItemIndex();

    int getShuffleMode();

    boolean canSeek();

    boolean canSetRepeatMode();

    boolean canEditPlaybackQueue();

    boolean canSkipToQueueItem();

    /**
     * The answer depends on the insertion type, the same value passed to addQueueItems and
     * prepare.
     */
    boolean canAddQueueItems(int insertionType);

    boolean canSetShuffleMode();

    boolean isLiveStream();

    boolean isBuffering();

    void addQueueItems(PlaybackQueueItemProvider provider, int insertionType);

    /**
     * playWhenReady is passed along with the provider, so one call both fills the queue and sets
     * whether playback should begin.
     */
    void prepare(PlaybackQueueItemProvider provider, int insertionType, boolean playWhenReady);

    void setShuffleMode(int shuffleMode);

    void play();

    void restoreState();

    void release();

    void removeItemAt(int index);

    /**
     * Queue items can be addressed by index or by a long id; the id-based methods take the id, not
     * the position.
     */
    void skipToItemWithId(long queueItemId);

    void seekTo(long position);

    void setCallbackHandler(ItemLoadRequest request, Handler handler);

    void moveItemWithId(long queueItemId, long targetQueueItemId, int position);

    void skip(int offset);

    void setRouteDescriptor(OutputRoute outputRoute);

    void setRepeatMode(int repeatMode);

    void removeItemWithId(long queueItemId);

    void setStreamingSource(PlaybackCommand command);

    void setSurface(Surface surface);

    void setVolume(float volume);

    void stop();

    void pause();

    interface PlaybackListener {
        /**
         * Passes both the old and new state, so listeners can react to a specific transition.
         */
        void onPlaybackStateChanged(PlaybackPlayer player, int previousState, int state);

        void onError(PlaybackPlayer player, MediaPlayerException error);

        void onMetadataUpdated(PlaybackPlayer player, PlayerQueueItem queueItem);

        void onItemEnded(PlaybackPlayer player, PlayerQueueItem queueItem, long position);

        void onOutputRoutesChanged(PlaybackPlayer player, Set<OutputRoute> availableRoutes);

        void onPlaybackSpeedChanged(PlaybackPlayer player, int oldSpeed, int speedQuality, float playbackSpeed);

        void onPlaybackStateUpdated(PlaybackPlayer player);

        void onBufferingStateChanged(PlaybackPlayer player, boolean isBuffering);

        /**
         * Reports the buffered and playback positions in one call, so listeners can draw both
         * marks together.
         */
        void onProgress(PlaybackPlayer player, long bufferedPosition, long playbackPosition);

        void onQueueChanged(PlaybackPlayer player, List<PlayerQueueItem> newQueue);

        void onQueueReordered(PlaybackPlayer player, List<TrackMetadata> reorderedQueue);

        void onShuffleModeChanged(PlaybackPlayer player, int shuffleMode);

        void onPlaybackIndexChanged(PlaybackPlayer player, int previousIndex, int currentIndex);

        void onRepeatModeChanged(PlaybackPlayer player, int repeatMode);

        /**
         * Pairs a position with the system time at which it held.
         */
        void onPositionSynced(PlaybackPlayer player, long position, long systemTime);

        void onPlaybackQueueItemsAdded(PlaybackPlayer player, int insertionType, int containerType, int itemType);
    }
}
