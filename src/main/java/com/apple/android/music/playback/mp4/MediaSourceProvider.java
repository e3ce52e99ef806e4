package com.apple.android.music.playback.mp4;

import android.os.Looper;

import com.apple.android.music.playback.core.PlayerEnvironment;
import com.apple.android.music.playback.core.cache.AssetCache;
import com.apple.android.music.playback.model.PlayerMediaItem;

/**
 * Starts the asset lookups of the queue's periods. The item about to play forces the playback lease.
 */
public final class MediaSourceProvider {
    private final PlayerEnvironment environment;
    private final AssetCache assetCache;
    private final RetryPolicy retryPolicy;
    private final AssetRequestCallback controller;
    private final AssetRequestCallback.AssetRequestListener listener;

    public MediaSourceProvider(PlayerEnvironment environment, AssetCache assetCache, RetryPolicy retryPolicy,
                               AssetRequestCallback controller, AssetRequestCallback.AssetRequestListener listener) {
        this.environment = environment;
        this.assetCache = assetCache;
        this.retryPolicy = retryPolicy;
        this.controller = controller;
        this.listener = listener;
    }

    /**
     * Loads the item's asset info off this thread and reports it to sourceListener on this thread's
     * looper.
     */
    void requestAsset(PlayerMediaItem item, SourceListener sourceListener, boolean reload) {
        // This must be called on a thread that has a looper. Looper.myLooper() is null otherwise,
        // and the loader's Handler cannot be built.
        AbstractAssetLoader loader = new AssetInfoLoader(this, item, environment, controller, true, retryPolicy,
                assetCache, Looper.myLooper(), sourceListener, listener);
        // A reload forces the lease when the loader looks up the stream.
        loader.setForceLease(reload);
        loader.start();
    }

    /**
     * Playback resumed: the lease is renewed.
     */
    void onPlayRequested(boolean userInitiated) {
        // A user-initiated play forces the lease; any other resume asks without force.
        controller.requestLease(userInitiated);
    }
}
