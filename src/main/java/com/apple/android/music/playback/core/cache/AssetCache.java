package com.apple.android.music.playback.core.cache;

import com.apple.android.music.playback.core.PlayerEnvironment;
import com.apple.android.music.playback.model.AssetInfo;
import com.apple.android.music.playback.model.PlayerMediaItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The asset infos the player keeps for items, by store id, asset type and flavor. An item whose
 * playback failed is evicted, so that its asset is looked up again.
 */
public final class AssetCache {
    private final PlayerEnvironment environment;
    private final Map<String, AssetInfo> entries = new ConcurrentHashMap<>();

    public AssetCache(PlayerEnvironment environment) {
        this.environment = environment;
    }

    public AssetInfo getAssetInfo(long id, int type, String flavor) {
        // With the cache disabled, every lookup misses, even for stored entries.
        return environment.isCacheEnabled() ? entries.get(id + "/" + type + "/" + flavor) : null;
    }

    public boolean isCached(PlayerMediaItem item) {
        // The trailing slash keeps store id 12 from matching keys of store id 123.
        final String prefix = item.getStoreId() + "/";
        for (String key : entries.keySet()) {
            if (key.startsWith(prefix)) {
                // A match still reports false while the cache is disabled.
                return environment.isCacheEnabled();
            }
        }
        return false;
    }

    public void evict(PlayerMediaItem item) {
        final String prefix = item.getStoreId() + "/";
        for (String key : entries.keySet()) {
            // A ConcurrentHashMap key set allows removal while it is being iterated.
            if (key.startsWith(prefix)) {
                entries.remove(key);
            }
        }
    }
}
