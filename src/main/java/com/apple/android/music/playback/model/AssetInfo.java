package com.apple.android.music.playback.model;

import android.util.SparseArray;

/**
 * Where and how an item's media is read: its URL, and for a FairPlay asset (type 7) the key server and
 * key certificate URLs. Type 1 is a plain asset, such as a local file.
 */
public class AssetInfo {
    private final long assetId;
    private final String flavor;
    private final int assetType;
    private String url;
    private long fileSize;
    private String fileExtension;
    private String keyServerProtocol;
    private String keyServerUrl;
    private String keyCertUrl;
    private boolean forceLease;
    private int flags;
    private final SparseArray<byte[][]> trackData;

    public AssetInfo(long assetId, String flavor, int assetType) {
        this.assetId = assetId;
        this.flavor = flavor;
        this.assetType = assetType;
        this.trackData = new SparseArray<>();
    }

    public int getAssetType() {
        return assetType;
    }

    /**
     * A FairPlay asset's samples are decrypted with keys from its key server.
     */
    public boolean isSecure() {
        // Only type 7 counts as secure. Every other type is read without a key exchange.
        return assetType == 7;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * This sets the same field as setUrl.
     */
    public void setAssetUrl(String url) {
        this.url = url;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public void setKeyServerProtocol(String keyServerProtocol) {
        this.keyServerProtocol = keyServerProtocol;
    }

    public String getKeyServerUrl() {
        return keyServerUrl;
    }

    public void setKeyUrl(String keyServerUrl) {
        this.keyServerUrl = keyServerUrl;
    }

    public String getKeyCertUrl() {
        return keyCertUrl;
    }

    public void setKeyCertUrl(String keyCertUrl) {
        this.keyCertUrl = keyCertUrl;
    }

    public void setForceLease(boolean forceLease) {
        this.forceLease = forceLease;
    }

    public void addFlags(int flags) {
        // Flags are only ORed in; nothing here clears a flag once set.
        this.flags |= flags;
    }

    /**
     * Keeps a track's artwork and UUID boxes, as read from a local file's metadata.
     */
    public void putTrackData(int trackId, byte[] artwork, byte[] uuid) {
        // A second call for the same track id replaces the first entry. The arrays are kept as
        // given.
        trackData.put(trackId, new byte[][]{artwork, uuid});
    }
}
