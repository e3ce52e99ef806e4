package com.apple.android.music.playback.core.support;

import com.apple.android.music.playback.core.cache.AssetCache;

/**
 * Chooses the renderers for the items of the asset cache; released with the engine.
 */
public final class RendererSelector {
    private final AssetCache assetCache;

    public RendererSelector(AssetCache assetCache) {
        this.assetCache = assetCache;
    }

    /**
     * This has no effect, so repeated calls change nothing.
     */
    public void release() {
    }
}
