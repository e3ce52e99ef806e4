/*
 * Keeps the song id from its constructor, ignoring the URL and domain token; lookupAssets returns
 * null for any token.
 */
package com.apple.android.music.playback.assetlookup;

import com.apple.android.music.playback.model.AssetInfo;

public class AssetLookupTask {
    private final long assetId;

    public AssetLookupTask(String url, long songId, String domainToken) {
        assetId = songId;
    }

    public AssetInfo lookupAssets(String[] accountToken) {
        return null;
    }
}
