/*
 * Resolves an asset id into a playback AssetInfo by sending a SalableAdamIdRequest and reading the
 * first song in the response. When that song has both a key server URL and a protocol, the result
 * is built as a key-protected .m3u8 stream. Otherwise it is built as a plain asset carrying its
 * key URL. Lease handling stays local: requestLease reports success, no lease key is offered, and
 * refresh only clears the leaseActive flag.
 */
package com.apple.android.music.playback;

import com.apple.android.music.playback.core.PlayerEnvironment;
import com.apple.android.music.playback.mp4.AssetRequestCallback;
import com.apple.android.music.playback.license.AssetInfo;
import com.apple.android.music.playback.license.PlaybackResponse;
import com.apple.android.music.playback.license.SalableAdamIdRequest;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PlaybackAssetRequester implements AssetRequestCallback,
        AssetRequestCallback.AssetRequestListener {

    private PlayerEnvironment environment;
    /**
     * Held weakly, so this requester does not keep the listener from being collected.
     */
    private WeakReference<AssetRequestCallback.AssetRequestListener> listenerRef;
    private AtomicBoolean leaseActive;

    public PlaybackAssetRequester(PlayerEnvironment environment, AssetRequestListener listener) {
        this.environment = environment;
        this.listenerRef = new WeakReference<>(listener);
        this.leaseActive = new AtomicBoolean(false);
    }

    @Override
    public com.apple.android.music.playback.model.AssetInfo requestAsset(long assetId, String[] assetUrls, boolean lease) {
        String.format("requestAsset: id = %d, forceLease = %b", assetId, lease);
        SalableAdamIdRequest salableAdamId = new SalableAdamIdRequest(environment, assetId);
        salableAdamId.send();
        PlaybackResponse response = salableAdamId.getResponse();
        com.apple.android.music.playback.model.AssetInfo asset = null;
        if (response != null) {
            // Only the first song is used; a null or empty list leaves the result null.
            List<AssetInfo> assets = response.getSongs();
            if (assets != null && !assets.isEmpty()) {
                AssetInfo fpAsset = assets.get(0);
                String keyServerUrl = fpAsset.getKeyServerUrl();
                String keyServerProtocol = fpAsset.getKeyServerProtocol();
                // All four checks must pass; an empty protocol or URL counts as missing, which
                // selects the plain branch.
                boolean hasFairPlayKeys = keyServerProtocol != null
                        && !keyServerProtocol.isEmpty()
                        && keyServerUrl != null
                        && !keyServerUrl.isEmpty();
                if (hasFairPlayKeys) {
                    // Type code 7 with an .m3u8 extension; forceLease copies the caller's lease
                    // argument.
                    asset = new com.apple.android.music.playback.model.AssetInfo(assetId, "", 7);
                    asset.setAssetUrl(fpAsset.getAssetUrl()); // asset url
                    asset.setKeyServerProtocol(keyServerProtocol); // key server protocol
                    asset.setKeyUrl(keyServerUrl); // key server url
                    asset.setKeyCertUrl(fpAsset.getKeyCertUrl());
                    asset.setFileExtension(".m3u8");
                    asset.setForceLease(lease);
                } else {
                    // Type code 1, carrying only the asset URL and the song's key URL, with no
                    // protocol or certificate URL.
                    asset = new com.apple.android.music.playback.model.AssetInfo(assetId, "", 1);
                    asset.setAssetUrl(fpAsset.getAssetUrl()); // asset url
                    asset.setKeyUrl(fpAsset.getKeyUrl());
                }
            } else {
                String.format("ERROR requestAsset: id = %d EMPTY ASSETS", assetId);
            }
        } else {
            String.format("ERROR requestAsset: id = %d NULL RESPONSE", assetId);
        }

        // Null when the response or its song list is missing, so callers must handle null.
        return asset;
    }

    @Override
    public boolean requestLease(boolean force) {
        String.format("requestLease: force = %b", force);
        // Reports success for any force value without contacting a server.
        return true;
    }

    @Override
    public String getLeaseKey() {
        return null;
    }

    @Override
    public void refresh() {
        // Only the flag is cleared; nothing else is reset.
        leaseActive.set(false);
    }

    @Override
    public void onAcquireLeaseFailed(int i, String s) {
    }
}
