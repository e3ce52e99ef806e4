package com.apple.android.music.playback.model;

/**
 * The local asset file of an item cannot be read.
 */
public final class UnreadableFileError extends Exception {
    /**
     * The message identifies the item by its store id.
     */
    public UnreadableFileError(PlayerMediaItem item, int source) {
        super("Unreadable asset file for item " + item.getStoreId());
    }
}
