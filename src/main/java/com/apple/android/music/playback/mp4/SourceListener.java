package com.apple.android.music.playback.mp4;

import com.apple.android.music.playback.model.AssetInfo;
import com.apple.android.music.playback.model.PlayerMediaItem;

import java.io.IOException;

/**
 * Receives the result of an asset request, on the looper of the thread that asked.
 */
interface SourceListener {
    void onAssetLoaded(PlayerMediaItem item, AssetInfo info);

    /**
     * Called once retries are given up; the exception is the last failure.
     */
    void onAssetLoadFailed(PlayerMediaItem item, IOException exception);
}
