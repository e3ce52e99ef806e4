/*
 * Each loader is a Runnable that the RetryPolicy schedules. Each run calls the subclass's
 * loadAssetInfo and posts the outcome to the listener through a Handler bound to the given looper.
 * start() queues the first run. A failed run bumps the retry count and asks the policy whether to
 * queue another run or to report the failure. Subclasses can call onNetworkLookup to take the
 * playback lease before a lookup, and they use the protected setters to record which asset was
 * found and where it came from.
 */
package com.apple.android.music.playback.mp4;

import android.os.Handler;
import android.os.Looper;

import com.apple.android.music.playback.core.PlayerEnvironment;
import com.apple.android.music.playback.core.cache.AssetCache;
import com.apple.android.music.playback.model.AssetInfo;
import com.apple.android.music.playback.model.PlayerMediaItem;

import java.io.IOException;

/**
 * Loads one item's asset info on the loader thread and hands the result to its SourceListener on
 * the looper it was given; a failed load runs again as the RetryPolicy allows.
 */
abstract class AbstractAssetLoader implements Runnable {
    /**
     * The streamed audio flavors, lowest quality first.
     */
    private static final String[] FLAVORS = {"28:cbcp64", "30:cbcp256"};

    protected final PlayerMediaItem item;
    protected final PlayerEnvironment environment;
    protected final AssetRequestCallback controller;
    protected final AssetCache assetCache;
    private final RetryPolicy retryPolicy;
    private final Handler handler;
    private final SourceListener listener;
    /**
     * MediaSourceProvider sets this before start(), so every run of the loader sees the same
     * value.
     */
    protected boolean forceLease;
    /**
     * Counts failed runs. It is incremented before it is passed to the policy, so the first
     * failure reports 1.
     */
    private int retries;
    private long assetId;
    private int assetSource;
    private boolean streamed;

    AbstractAssetLoader(MediaSourceProvider callback, PlayerMediaItem item, PlayerEnvironment environment,
                        AssetRequestCallback controller, boolean codecFallbackEnabled, RetryPolicy retryPolicy,
                        AssetCache cache, Looper looper, SourceListener listener,
                        AssetRequestCallback.AssetRequestListener assetRequestListener) {
        this.item = item;
        this.environment = environment;
        this.controller = controller;
        this.retryPolicy = retryPolicy;
        this.assetCache = cache;
        // The listener runs on this handler's looper rather than on the thread that ran the load.
        this.handler = new Handler(looper);
        this.listener = listener;
    }

    protected abstract AssetInfo loadAssetInfo() throws IOException;

    void start() {
        // The first run is queued through the policy with no delay; it never runs on the caller's
        // thread.
        retryPolicy.execute(this);
    }

    @Override
    public void run() {
        try {
            final AssetInfo info = loadAssetInfo();
            // info is final, so the posted lambda delivers exactly this run's result.
            handler.post(() -> listener.onAssetLoaded(item, info));
        } catch (final IOException e) {
            // With the count at 1, RetryPolicy waits 1000 ms before the next run. The failure is
            // posted only when the policy declines, that is after more than three failures or on
            // AssetNotFoundException. Only IOException is caught, so any other exception ends the
            // run with no listener call.
            if (!retryPolicy.retry(this, ++retries, e)) {
                handler.post(() -> listener.onAssetLoadFailed(item, e));
            }
        }
    }

    void setForceLease(boolean forceLease) {
        this.forceLease = forceLease;
    }

    protected String[] getFlavors() {
        return FLAVORS;
    }

    /**
     * A stream plays under the playback lease, so the lease is acquired before the lookup.
     */
    protected void onNetworkLookup() {
        controller.requestLease(forceLease);
    }

    protected void setAssetId(long assetId) {
        this.assetId = assetId;
    }

    protected static int sourceFor(boolean local, boolean cached) {
        // Local takes precedence over cached: (true, true) gives 1, (false, true) gives 2 and
        // (false, false) gives 0.
        return local ? 1 : cached ? 2 : 0;
    }

    protected void setAssetSource(int assetSource) {
        this.assetSource = assetSource;
    }

    protected void setStreamed(boolean streamed) {
        this.streamed = streamed;
    }
}
