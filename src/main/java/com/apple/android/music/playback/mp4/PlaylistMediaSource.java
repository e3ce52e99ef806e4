package com.apple.android.music.playback.mp4;

import android.util.SparseArray;

import com.a.a.a.e_2;
import com.a.a.a.g.f;
import com.a.a.a.g.g;
import com.a.a.a.v;
import com.apple.android.music.playback.core.PlaybackCommand;
import com.apple.android.music.playback.core.PlayerEnvironment;
import com.apple.android.music.playback.core.cache.AssetCache;
import com.apple.android.music.playback.core.upstream.SourceFactory;
import com.apple.android.music.playback.model.PlayerMediaItem;
import com.apple.android.music.playback.model.PlayerQueueItem;
import com.apple.android.music.playback.queue.PlaybackQueue;
import com.apple.android.music.playback.queue.PlaybackQueueItemProvider;

/**
 * This is a smart media source for playlist where individual playlist items can have
 * different format media sources.
 */

public final class PlaylistMediaSource implements g, PlaybackQueue.PlaybackQueueListener {

    /**
     * Keys of sources, periods and timelines are queue indexes, so one entry per queue position at
     * most.
     */
    private final AssetCache assetCache;
    private final MediaSourceProvider callback;
    private final PlaybackQueue queue;
    private final SourceFactory sourceFactory;
    private final PlayerEnvironment environment;
    private final PlaybackCommand config;
    private final SparseArray<g> sources;
    private final SparseArray<f> periods;
    private final SparseArray<v> timelines;
    private AssetRequestCallback controller;
    private e_2 player;
    private g.a sourceInfoListener;

    public PlaylistMediaSource(PlaybackQueue queue, SourceFactory sourceFactory, AssetCache assetCache,
                               MediaSourceProvider callback, AssetRequestCallback controller,
                               PlaybackCommand config, PlayerEnvironment environment) {
        this.queue = queue;
        this.sourceFactory = sourceFactory;
        this.assetCache = assetCache;
        this.callback = callback;
        this.controller = controller;
        this.config = config;
        this.environment = environment;
        this.sources = new SparseArray<>();
        this.periods = new SparseArray<>();
        this.timelines = new SparseArray<>();
    }

    @Override
    public void a(e_2 player, boolean isTopLevelSource, g.a listener) {
        this.player = player;
        this.sourceInfoListener = listener;
        this.queue.addListener(this);
        // Publishes a timeline backed by the live queue right away, before any item source exists,
        // so the player can ask for periods.
        this.sourceInfoListener.a(this, new QueueTimeline(queue, timelines), null);
    }

    @Override
    public void a() {
        for (int i = 0, size = sources.size(); i < size; i++) {
            g source = sources.valueAt(i);
            source.a();
        }
    }

    @Override
    public f a(g.b id, com.a.a.a.j.b allocator) {
        String.format("createPeriod: periodIndex = %d", id.b);
        int periodIndex = id.b;
        // A queue index gets one child source, created on first period request and reused for
        // later requests at that index.
        g source = sources.get(periodIndex);
        if (source == null) {
            PlayerQueueItem item = this.queue.getQueueItem(periodIndex);
            // An index with no queue item still gets a period, an empty one, so the player always
            // receives a non-null period.
            if (item == null) {
                return new EmptyMediaPeriod(periodIndex);
            }
            source = createSource(item.getItem());
            // Child source events go through a callback that records its timeline under this index
            // in the shared timelines array.
            source.a(this.player, false, new TrackLoadCallback(this, queue, periodIndex, timelines, sourceInfoListener));
            sources.put(periodIndex, source);
        }
        f period = source.a(id, allocator);
        periods.put(periodIndex, period);
        return period;
    }

    @Override
    public void a(f period) {
        String.format("releasePeriod: %s", period);
        // Periods are found by value because the player hands back only the period; a period not
        // created here is ignored.
        int periodIndex = this.periods.indexOfValue(period);
        if (periodIndex < 0)
            return;
        periodIndex = this.periods.keyAt(periodIndex);
        if (periodIndex < 0)
            return;
        g source = sources.get(periodIndex);
        // Release order matters: the period is released before its source, then every map entry
        // for the index is dropped so a later request rebuilds it.
        source.a(period);
        source.b();
        periods.remove(periodIndex);
        sources.remove(periodIndex);
        timelines.remove(periodIndex);
    }

    @Override
    public void b() {
        // Walk backwards so removing entries does not shift the ones still to visit
        for (int i = sources.size() - 1; i >= 0; i--) {
            // Read key and value before removing, since removal changes which entry sits at
            // position i.
            int periodIndex = sources.keyAt(i);
            g source = sources.valueAt(i);
            f period = periods.get(periodIndex);
            if (period != null) {
                source.a(period);
                periods.remove(periodIndex);
            }
            source.b();
            sources.remove(periodIndex);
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
        g.a listener = sourceInfoListener;
        // Copied to a local so a concurrent release between the check and the call cannot cause a
        // null dereference.
        if (listener != null)
            listener.a(this, new QueueTimeline(queue, timelines), null);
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

    private g createSource(PlayerMediaItem item) {
        return MediaSourceFactory.create(item, this.sourceFactory, this.environment,
                this.callback, this.assetCache, this.config, this.controller);
    }
}
