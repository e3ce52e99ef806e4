package com.apple.android.music.playback.mp4;

import com.apple.android.music.playback.model.AssetInfo;

/**
 * Looks up the streaming asset of an item and holds the playback lease that streaming needs.
 */
public interface AssetRequestCallback {
    AssetInfo requestAsset(long assetId, String[] flavors, boolean forceLease);

    boolean requestLease(boolean force);

    String getLeaseKey();

    /**
     * Drops the current lease, so that the next request acquires it again.
     */
    void refresh();

    /**
     * Receives the failure code and store id when a lease cannot be acquired.
     */
    interface AssetRequestListener {
        void onAcquireLeaseFailed(int code, String storeId);
    }
}
