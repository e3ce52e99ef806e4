/*
 * Publishes a placeholder single-period timeline until its period's inner HLS source reports a
 * real one, then passes that timeline up. Each createPeriod builds a new KeyedMediaPeriod with
 * this source as its timeline listener, and refreshed timelines are forwarded only while the
 * source is prepared.
 */
package com.apple.android.music.playback.mp4;

import com.apple.android.music.playback.core.PlayerEnvironment;
import com.apple.android.music.playback.model.PlayerMediaItem;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.TransferListener;

public final class KeyedMediaSource extends BaseMediaSource implements MediaSource.MediaSourceCaller {

    private final String cacheKey;
    private final PlayerMediaItem item;
    private final PlayerEnvironment environment;
    private final AssetRequestCallback controller;
    private final MediaSourceProvider callback;
    private final PrefetchGate prefetchGate;
    private ExoPlayer player;
    private boolean prepared;

    KeyedMediaSource(PlayerMediaItem item, String cacheKey, PlayerEnvironment environment,
                     AssetRequestCallback controller, MediaSourceProvider callback,
                     ExoPlayer player, PrefetchGate prefetchGate) {
        this.item = item;
        this.cacheKey = cacheKey;
        this.environment = environment;
        this.controller = controller;
        this.callback = callback;
        this.player = player;
        this.prefetchGate = prefetchGate;
    }

    @Override
    protected void prepareSourceInternal(TransferListener mediaTransferListener) {
        this.prepared = true;
        // The placeholder has unset durations, a position and default start of 0, is not seekable,
        // is dynamic and not live, so the player waits for the real timeline before seeking.
        refreshSourceInfo(new SinglePeriodTimeline(C.TIME_UNSET,
                C.TIME_UNSET, 0, 0, false, true, false, null, MediaItem.EMPTY));
    }

    @Override
    public MediaItem getMediaItem() {
        return MediaItem.EMPTY;
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() {
        // Do nothing
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        return new KeyedMediaPeriod(item, cacheKey, environment, player,
                this, id, allocator, controller, callback, prefetchGate);
    }

    @Override
    public void releasePeriod(MediaPeriod period) {
        ((KeyedMediaPeriod) period).release();
    }

    @Override
    protected void releaseSourceInternal() {
        // Clearing prepared drops any timeline a period still reports after release.
        this.prepared = false;
        this.player = null;
    }

    @Override
    public void onSourceInfoRefreshed(MediaSource media, Timeline timeline) {
        if (prepared) {
            refreshSourceInfo(timeline);
        }
    }
}
