package com.apple.android.music.playback.core;

import android.content.Context;

import com.apple.android.music.playback.model.PlayerMediaItem;

import java.io.File;

/**
 * Device, network, storage and account facts the player needs. BasePlayerEnvironment supplies the
 * device-side ones.
 */
public interface PlayerEnvironment {
    boolean isStorageAvailable();

    /**
     * Callers must accept null: the base implementation returns it when the directory can't be
     * created.
     */
    File getFoothillDir();

    File getPlaybackAssetsDir();

    long getCacheSizeBytes();

    boolean isCellularOnly();

    Context getContext();

    File getQueueDir();

    File getPlayerCacheDir();

    boolean isNetworkAvailable();

    String getLocaleTag();

    boolean isUrlReachable(String url);

    boolean isDownloadAllowed();

    boolean isCacheEnabled();

    boolean isResolutionSupported(String resolution);

    boolean isItemAllowed(PlayerMediaItem item);

    void setPreferredFormat(String preferredFormat);

    void addListener(EnvironmentListener listener);

    void removeListener(EnvironmentListener listener);

    /**
     * -1 when there is no active network; otherwise a ConnectivityManager type.
     */
    int getActiveNetworkType();

    long getLastSyncTime();

    boolean isCaptivePortalFree();

    String getAccountToken();

    String getAuthUrl();

    String getLicenseUrl();

    String getMetadataUrl();

    String getArtworkUrl();

    String getLyricsUrl();

    String getDeviceModel();

    String getAppVersion();

    String getDeveloperToken();

    String getUserToken();

    String getUserAgent();

    String getStorefrontId();

    boolean isSubscriptionEnabled();

    /**
     * 1 when the lower-quality asset flavor is to be played.
     */
    int getQualitySetting();

    /**
     * Whether the network may be used and the service hosts can be reached through it.
     */
    boolean isNetworkReachable();

    /**
     * Whether a source is told each time playback resumes, so that it can renew its lease.
     */
    boolean shouldNotifyOnResume();

    String getReportingDatabaseName();

    interface EnvironmentListener {
        void onConnected();

        void onDisconnected();
    }
}
