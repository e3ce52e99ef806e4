package com.apple.android.music.playback.mp4;

import android.os.Handler;
import android.util.LongSparseArray;

import com.apple.android.music.playback.core.PlaybackCommand;
import com.apple.android.music.playback.core.PlayerEnvironment;
import com.apple.android.music.playback.core.cache.AssetCache;
import com.apple.android.music.playback.core.upstream.SourceFactory;
import com.apple.android.music.playback.model.PlayerMediaItem;
import com.apple.android.music.playback.model.PlayerQueueItem;
import com.apple.android.music.playback.queue.PlaybackQueue;
import com.apple.android.music.playback.queue.PlaybackQueueItemProvider;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a smart media source for playlist where individual playlist items can have
 * different format media sources.
 */

public final class PlaylistMediaSource extends BaseMediaSource implements PlaybackQueue.PlaybackQueueListener {

    /**
     * Keys of sources and timelines are the periods' uids, the queue ids, which stay with their
     * items when the queue is edited. Each period maps to its uid: an item that repeats has more
     * than one period on its source.
     */
    private final AssetCache assetCache;
    private final MediaSourceProvider callback;
    private final PlaybackQueue queue;
    private final SourceFactory sourceFactory;
    private final PlayerEnvironment environment;
    private final PlaybackCommand config;
    private final LongSparseArray<MediaSource> sources;
    private final LongSparseArray<MediaSource.MediaSourceCaller> sourceCallers;
    private final Map<MediaPeriod, Long> periods;
    private final LongSparseArray<Timeline> timelines;
    private final PrefetchGate prefetchGate;
    private AssetRequestCallback controller;
    private ExoPlayer player;
    private MediaSource.MediaSourceCaller sourceInfoListener;

    public PlaylistMediaSource(PlaybackQueue queue, SourceFactory sourceFactory, AssetCache assetCache,
                               MediaSourceProvider callback, AssetRequestCallback controller,
                               PlaybackCommand config, PlayerEnvironment environment,
                               ExoPlayer player, PrefetchGate prefetchGate) {
        this.queue = queue;
        this.sourceFactory = sourceFactory;
        this.assetCache = assetCache;
        this.callback = callback;
        this.controller = controller;
        this.config = config;
        this.environment = environment;
        this.sources = new LongSparseArray<>();
        this.sourceCallers = new LongSparseArray<>();
        this.periods = new HashMap<>();
        this.timelines = new LongSparseArray<>();
        this.player = player;
        this.prefetchGate = prefetchGate;
    }

    @Override
    public MediaItem getMediaItem() {
        return MediaItem.EMPTY;
    }

    @Override
    public boolean isSingleWindow() {
        return false;
    }

    @Override
    public Timeline getInitialTimeline() {
        return new QueueTimeline(queue, timelines);
    }

    @Override
    protected void prepareSourceInternal(TransferListener mediaTransferListener) {
        // Timelines reach the player on the thread that prepares this source, whichever thread
        // reports them.
        Handler handler = Util.createHandlerForCurrentLooper();
        this.sourceInfoListener = (source, timeline) -> handler.post(() -> refreshSourceInfo(timeline));
        this.queue.addListener(this);
        // Publishes a timeline backed by the live queue right away, before any item source exists,
        // so the player can ask for periods.
        this.sourceInfoListener.onSourceInfoRefreshed(this, new QueueTimeline(queue, timelines));
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws java.io.IOException {
        for (int i = 0, size = sources.size(); i < size; i++) {
            MediaSource source = sources.valueAt(i);
            source.maybeThrowSourceInfoRefreshError();
        }
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        String.format("createPeriod: periodUid = %s", id.periodUid);
        int periodIndex = queue.indexOfPlaybackId((Long) id.periodUid);
        long uid = (Long) id.periodUid;
        // A queue item gets one child source, created on first period request and reused for
        // later requests for that item.
        MediaSource source = sources.get(uid);
        if (source == null) {
            PlayerQueueItem item = this.queue.getQueueItem(periodIndex);
            // An index with no queue item still gets a period, an empty one, so the player always
            // receives a non-null period.
            if (item == null) {
                return new EmptyMediaPeriod(periodIndex);
            }
            source = createSource(item.getItem());
            // Child source events go through a callback that records its timeline under this uid
            // in the shared timelines array.
            sourceCallers.put(uid, new TrackLoadCallback(this, queue, uid, timelines, sourceInfoListener));
            source.prepareSource(sourceCallers.get(uid), null, getPlayerId());
            sources.put(uid, source);
        }
        // The child's period id carries the queue index as its uid.
        MediaPeriod period = source.createPeriod(id.copyWithPeriodUid(periodIndex), allocator, startPositionUs);
        periods.put(period, uid);
        return period;
    }

    @Override
    public void releasePeriod(MediaPeriod period) {
        String.format("releasePeriod: %s", period);
        // A period not created here is ignored.
        Long periodIndex = this.periods.remove(period);
        if (periodIndex == null)
            return;
        MediaSource source = sources.get(periodIndex);
        // Release order matters: the period is released before its source, then every map entry
        // for the uid is dropped so a later request rebuilds it. The source stays while another
        // period of the item, its repeat, still uses it.
        source.releasePeriod(period);
        if (periods.containsValue(periodIndex))
            return;
        source.releaseSource(sourceCallers.get(periodIndex));
        sources.remove(periodIndex);
        timelines.remove(periodIndex);
    }

    @Override
    protected void releaseSourceInternal() {
        for (Map.Entry<MediaPeriod, Long> period : periods.entrySet()) {
            sources.get(period.getValue()).releasePeriod(period.getKey());
        }
        periods.clear();
        // Walk backwards so removing entries does not shift the ones still to visit
        for (int i = sources.size() - 1; i >= 0; i--) {
            // Read key and value before removing, since removal changes which entry sits at
            // position i.
            long periodIndex = sources.keyAt(i);
            MediaSource source = sources.valueAt(i);
            source.releaseSource(sourceCallers.get(periodIndex));
            sources.remove(periodIndex);
            timelines.remove(periodIndex);
        }
        // Clearing the listener makes later queue updates a no-op until the source is prepared
        // again.
        player = null;
        sourceInfoListener = null;
        queue.removeListener(this);
    }

    @Override
    public void onItemAdded(PlaybackQueue queue, int index) {
        // Do nothing
    }

    @Override
    public void onItemRemoved(PlaybackQueue queue, int index) {
        // Do nothing
    }

    @Override
    public void onQueueUpdated(PlaybackQueue queue) {
        MediaSource.MediaSourceCaller listener = sourceInfoListener;
        // Copied to a local so a concurrent release between the check and the call cannot cause a
        // null dereference.
        if (listener != null)
            listener.onSourceInfoRefreshed(this, new QueueTimeline(queue, timelines));
    }

    @Override
    public void onRangeMoved(PlaybackQueue queue, int fromPosition, int toPosition, int itemCount) {
        // Do nothing
    }

    @Override
    public void onPlaybackIndexChanged(PlaybackQueue queue, int position) {
        // Do nothing
    }

    @Override
    public void onIndexAdvanced(PlaybackQueue queue, int position) {
        // Do nothing
    }

    @Override
    public void onItemPlayed(PlaybackQueue queue, PlayerQueueItem item) {
        // Do nothing
    }

    @Override
    public void onProviderFailed(PlaybackQueue queue, PlaybackQueueItemProvider provider, Exception exception) {
        // Do nothing
    }

    @Override
    public void onError(PlaybackQueue queue, Exception exception) {
        // Do nothing
    }

    private MediaSource createSource(PlayerMediaItem item) {
        return MediaSourceFactory.create(item, this.sourceFactory, this.environment,
                this.callback, this.assetCache, this.config, this.controller, this.player, this.prefetchGate);
    }
}
