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

    void attachReporter(PlayActivityEventBuilder reporter, int playActivityChannel);

    int getAudioSessionId();

    long getBufferedPosition();

    int getBufferedPercent();

    PlayerQueueItem getCurrentItem();

    int getCurrentIndex();

    long getCurrentPosition();

    long getDuration2();

    int getErrorCode();

    PlayerQueueItem getItemAt(int index);

    int getPlaybackState();

    List<PlayerQueueItem> getQueueItems();

    int getQueueSize();

    int getRepeatMode();

    String getSessionId();

    float getVolume();

    int getVideoHeight();

    int getVideoWidth();

    boolean hasNext();

    boolean hasPrevious();

    boolean isBuffering();

    boolean isEnded();

    boolean isItemPlayable(int itemIndex);

    boolean isLoading();

    boolean isReady();

    boolean isShuffleEnabled();

    void loadQueue(PlaybackQueueItemProvider provider, int startIndex);

    void loadQueueAndPlay(PlaybackQueueItemProvider provider, int startIndex, boolean playAfterLoad);

    void moveToIndex(int index);

    void pause();

    void play();

    void release();

    void removeItemAt(int index);

    void seekRelative(long offset);

    void seekTo(long position);

    void setCallbackHandler(ItemLoadRequest request, Handler handler);

    void setProgressWindow(long start, long duration, int initialSeekPosition);

    void setRepeatMode(int repeatMode);

    void setRouteDescriptor(OutputRoute outputRoute);

    void setShuffleMode(int mode);

    void setStartPosition(long position);

    void setStreamingSource(PlaybackCommand command);

    void setSurface(Surface surface);

    void setVolume(float volume);

    void skipToNext();

    void stop();

    interface PlaybackListener {
        void onBufferingChanged(PlaybackPlayer player, int bufferedPercent, int bufferedPosition);

        void onError(PlaybackPlayer player, MediaPlayerException error);

        void onItemChanged(PlaybackPlayer player, PlayerQueueItem queueItem);

        void onItemDurationKnown(PlaybackPlayer player, PlayerQueueItem queueItem, long itemDuration);

        void onOutputRoutesChanged(PlaybackPlayer player, Set<OutputRoute> availableRoutes);

        void onPlaybackSpeedChanged(PlaybackPlayer player, int oldSpeed, int speedQuality, float playbackSpeed);

        void onPlayerReady(PlaybackPlayer player);

        void onPlayingChanged(PlaybackPlayer player, boolean isPlaying);

        void onProgress(PlaybackPlayer player, long bufferedPosition, long playbackPosition);

        void onQueueChanged(PlaybackPlayer player, List<PlayerQueueItem> newQueue);

        void onQueueReordered(PlaybackPlayer player, List<TrackMetadata> reorderedQueue);

        void onSeekCompleted(PlaybackPlayer player, int seekType);

        void onSkipCompleted(PlaybackPlayer player, int direction, int playbackState);

        void onStateChanged(PlaybackPlayer player, int newState);

        void onPositionSynced(PlaybackPlayer player, long position, long systemTime);

        void onVideoSizeChanged(PlaybackPlayer player, int videoWidth, int videoHeight, int pixelAspectWidth);
    }
}
