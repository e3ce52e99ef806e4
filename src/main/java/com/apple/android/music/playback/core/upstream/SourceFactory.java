package com.apple.android.music.playback.core.upstream;

import com.apple.android.music.playback.core.PlayerEnvironment;
import com.apple.android.music.playback.core.cache.AssetCache;
import com.apple.android.music.playback.core.support.RendererSelector;
import com.apple.android.music.playback.mp4.ResourceManager;

/**
 * What the sources of the queue's items are built from: the environment, the renderer selector,
 * the asset cache and the loader resources.
 */
public final class SourceFactory {
    private final PlayerEnvironment environment;
    private final RendererSelector rendererSelector;
    private final AssetCache assetCache;
    private final ResourceManager resourceManager;

    public SourceFactory(PlayerEnvironment environment, RendererSelector rendererSelector,
                         AssetCache assetCache, ResourceManager resourceManager) {
        // Only the given references are kept; nothing is created or started here.
        this.environment = environment;
        this.rendererSelector = rendererSelector;
        this.assetCache = assetCache;
        this.resourceManager = resourceManager;
    }
}
