package com.apple.android.music.playback.mp4;

import com.apple.android.music.playback.core.PlaybackCommand;
import com.apple.android.music.playback.core.PlayerEnvironment;
import com.apple.android.music.playback.core.cache.AssetCache;
import com.apple.android.music.playback.core.upstream.SourceFactory;
import com.apple.android.music.playback.model.PlayerMediaItem;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;

/**
 * Builds the source of one queue item: a keyed source, whose period waits for the item's asset
 * and then plays the asset's stream. The item's store id is the source's cache key.
 */
final class MediaSourceFactory {

    /**
     * Not instantiable; only the static create() is used.
     */
    private MediaSourceFactory() {
    }

    static MediaSource create(PlayerMediaItem item, SourceFactory sourceFactory, PlayerEnvironment environment,
                              MediaSourceProvider provider, AssetCache assetCache, PlaybackCommand command,
                              AssetRequestCallback controller, ExoPlayer player, PrefetchGate prefetchGate) {
        // Items that share a store id share the cache key.
        return new KeyedMediaSource(item, item.getStoreId(), environment, controller, provider, player, prefetchGate);
    }
}
