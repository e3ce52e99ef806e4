/*
 * Holds one downloadable asset's server-supplied fields, plus three values filled in after
 * construction. In PlaybackResponseParser, setLocalPath receives the key certificate url, setExtra
 * the key server url and setLocalSize the song id. getKeyCertUrl and getKeyServerUrl return the
 * first two.
 */
package com.apple.android.music.playback.license;

public class AssetInfo {
    private String artworkUrl;
    private String downloadKey;
    private String extra;
    private long fileSize;
    private String flavor;
    private long localSize;
    private String localPath;
    private String url;

    public AssetInfo(String flavor, String url, String downloadKey, String artworkUrl, long fileSize) {
        this.flavor = flavor;
        this.url = url;
        this.downloadKey = downloadKey;
        this.artworkUrl = artworkUrl;
        this.fileSize = fileSize;
        // Until they are set, localSize is -1 and the two strings are empty rather than null.
        this.localSize = -1;
        this.localPath = "";
        this.extra = "";
    }

    public String getAssetUrl() {
        return this.url;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public void setLocalSize(long localSize) {
        this.localSize = localSize;
    }

    public String getKeyCertUrl() {
        return this.localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getKeyServerUrl() {
        return this.extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * Returns the asset's downloadKey field.
     */
    public String getKeyUrl() {
        return this.downloadKey;
    }

    /**
     * The flavor names the protection that the key server delivers keys for, such as cbcp.
     */
    public String getKeyServerProtocol() {
        return this.flavor;
    }
}
