package com.apple.android.music.playback.model;

/**
 * The local asset file of an item does not exist.
 */
public final class MissingFileError extends Exception {
    public MissingFileError(PlayerMediaItem item, int source) {
        // The source argument is not stored, so the message names only the store id.
        super("Missing asset file for item " + item.getStoreId());
    }
}
