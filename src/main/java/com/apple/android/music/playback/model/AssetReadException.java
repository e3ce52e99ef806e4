package com.apple.android.music.playback.model;

/**
 * The local asset file of an item could not be parsed.
 */
public final class AssetReadException extends Exception {
    public AssetReadException(PlayerMediaItem item, String message) {
        // This is a checked Exception, not an IOException, so it is caught apart from read errors.
        super("Cannot read asset of item " + item.getStoreId() + ": " + message);
    }
}
