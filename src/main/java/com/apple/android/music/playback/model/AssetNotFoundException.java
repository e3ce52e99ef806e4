package com.apple.android.music.playback.model;

import java.io.IOException;

/**
 * No asset was found for an item.
 */
public final class AssetNotFoundException extends IOException {
    public AssetNotFoundException(PlayerMediaItem item) {
        // As an IOException, it passes through methods that declare only IOException.
        super("No asset found for item " + item.getStoreId());
    }
}
