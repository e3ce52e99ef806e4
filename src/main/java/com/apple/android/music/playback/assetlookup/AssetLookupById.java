/*
 * Parses the id with Long.parseLong, which throws NumberFormatException on non-numeric input;
 * lookupAssets returns null for any token.
 */
package com.apple.android.music.playback.assetlookup;

import com.apple.android.music.playback.model.AssetInfo;

public final class AssetLookupById
{
    private final long assetId;

    public AssetLookupById(String id)
    {
        this.assetId = Long.parseLong(id);
    }

    public AssetInfo lookupAssets(String[] accountToken)
    {
        return null;
    }
}
