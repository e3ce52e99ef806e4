/*
 * Provides shared PlayerEnvironment behaviour on top of Android system services and the
 * PlaybackPreferences store, leaving only the storage root to subclasses. Directory getters create
 * their folder on demand and return null when creation fails. Content, network, cache and download
 * checks read preference values at call time, so changes apply on the next call. The constructor
 * registers the object with the preferences store, whose change callbacks are then forwarded to
 * the registered EnvironmentListeners.
 */
package com.apple.android.music.playback.core;

import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.WindowManager;

import com.apple.android.music.playback.model.PlayerMediaItem;
import com.apple.android.music.playback.session.PlaybackPreferences;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

abstract class BasePlayerEnvironment implements PlayerEnvironment, PlaybackPreferences.Listener {
    /**
     * Application context, so the environment holds no reference to an Activity.
     */
    final Context appContext;
    private final ConnectivityManager connectivityManager;
    private final WindowManager windowManager;
    /**
     * Reused by isResolutionSupported instead of allocating a Rect on each call.
     */
    private final Rect displayRect;
    private final PlaybackPreferences storageManager;
    /**
     * Copy-on-write, so listeners can be added or removed while a callback loop iterates over a
     * snapshot.
     */
    private final Set<EnvironmentListener> listeners;

    BasePlayerEnvironment(Context context) {
        this.appContext = context.getApplicationContext();
        this.connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        this.displayRect = new Rect();
        this.listeners = new CopyOnWriteArraySet<>();

        this.storageManager = PlaybackPreferences.getInstance(appContext);
        this.storageManager.addListener(this);
    }

    public boolean isStorageAvailable() {
        // A cache size of 0 or less counts as no storage.
        return storageManager.getAssetCacheSize() > 0;
    }

    public File getFoothillDir() {
        // Created on first use; when mkdirs fails the method returns null, so callers must check
        // for null before using the folder.
        File path = new File(getStorageRoot(), "foothill");
        if (!path.exists()) {
            if (!path.mkdirs()) {
                path = null;
            }
        }

        return path;
    }

    public File getPlaybackAssetsDir() {
        File path = new File(getStorageRoot(), "playback_assets");
        if (!path.exists()) {
            if (!path.mkdirs()) {
                path = null;
            }
        }

        return path;
    }

    public long getCacheSizeBytes() {
        return storageManager.getAssetCacheSize();
    }

    public boolean isCellularOnly() {
        // Only subscription status 1 counts as cellular-only, while isCacheEnabled accepts any
        // non-zero status.
        return storageManager.getSubscriptionStatus() == 1;
    }

    public Context getContext() {
        return appContext;
    }

    public File getQueueDir() {
        File path = new File(getStorageRoot(), "playback_queue");
        if (!path.exists()) {
            if (!path.mkdirs()) {
                path = null;
            }
        }

        return path;
    }

    public File getPlayerCacheDir() {
        // Unlike the other folders, this one lives under the app cache dir rather than the storage
        // root.
        File path = new File(appContext.getCacheDir(), "player");
        if (!path.exists()) {
            if (!path.mkdirs()) {
                path = null;
            }
        }

        return path;
    }

    /**
     * Item type 3 is compared with the maximum movie rating and type 4 with the maximum TV show
     * rating. Any other type is refused only when it is explicit and explicit content is
     * disallowed. For example, a rating of 5 against a maximum of 4 is refused, while equal values
     * pass.
     */
    public boolean isItemAllowed(PlayerMediaItem item) {
        int rating = item.getExplicitContentRating();
        int type = item.getType();
        switch (type) {
            case 3: {
                if (rating > storageManager.getMaxMovieRating()) {
                    return false;
                }
                break;
            }
            case 4: {
                if (rating > storageManager.getMaxTvShowRating()) {
                    return false;
                }
                break;
            }
            default: {
                if (item.isExplicitContent() && !storageManager.isExplicitContentAllowed()) {
                    return false;
                }
                break;
            }
        }

        return true;
    }

    public boolean isNetworkAvailable() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A missing network, or one not yet fully connected, counts as unavailable.
        if (networkInfo == null || !networkInfo.isConnected()) {
            return false;
        }

        int type = networkInfo.getType();
        switch (type) {
            case ConnectivityManager.TYPE_MOBILE: {
                // Mobile networks depend on the cellular data preference; any other connected type
                // is available.
                return storageManager.isCellularDataEnabled();
            }
            default: {
            }
        }

        return true;
    }

    public String getLocaleTag() {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        String country = locale.getCountry();
        // For example, language en with country US gives en-US, and an empty country gives just
        // en.
        return country.isEmpty() ? lang : lang + '-' + country;
    }

    public boolean isUrlReachable(String urlString) {
        HttpURLConnection c = null;
        try {
            URL url = new URL(urlString);
            c = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx answer yields false. The one-second connect and
            // read timeouts make a slow host yield false too.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(1000);
            c.setReadTimeout(1000);
            c.setUseCaches(false);
            // An error status makes getInputStream throw IOException, which ends in false.
            c.getInputStream();

            return c.getResponseCode() == 200;
        } catch (IOException ioe) {
            ioe.toString();
        } finally {
            // Runs on every path, success included, so no connection stays open.
            if (c != null) c.disconnect();
        }

        return false;
    }

    public boolean isDownloadAllowed() {
        return storageManager.isHighQualityOnCellularEnabled();
    }

    public boolean isCacheEnabled() {
        return storageManager.getSubscriptionStatus() != 0;
    }

    public boolean isResolutionSupported(String resolution) {
        if (resolution == null) {
            return false;
        }

        switch (resolution) {
            case "hdmv":
            case "720p": {
                // For example, a 1920x1080 landscape display passes, while 1280x700 fails on
                // height.
                windowManager.getDefaultDisplay().getRectSize(displayRect);
                int width = displayRect.width();
                int height = displayRect.height();
                // the display needs at least 1280x720 in either orientation
                if (width > height) {
                    return width >= 1280 && height >= 720;
                } else {
                    return height >= 1280 && width >= 720;
                }
            }
            case "480p":
            case "sdmv": {
                // Standard-definition labels pass on any display; any other label, unknown ones
                // included, falls through to false.
                return true;
            }
            default: {
                break;
            }
        }

        return false;
    }

    public void addListener(EnvironmentListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EnvironmentListener listener) {
        listeners.remove(listener);
    }

    public int getActiveNetworkType() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns -1 with no network; a network still connecting counts here, unlike
        // isNetworkAvailable, which needs a full connection.
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            return -1;
        } else {
            return networkInfo.getType();
        }
    }

    @Override
    public void onRatingChanged() {
        for (EnvironmentListener listener : listeners) {
            listener.onConnected();
        }
    }

    @Override
    public void onCacheSizeChanged() {
        for (EnvironmentListener listener : listeners) {
            listener.onDisconnected();
        }
    }

    public boolean isCaptivePortalFree() {
        Runtime runtime = Runtime.getRuntime();
        Process ping = null;
        try {
            // The command can be replaced through the music.ping system property; exit code 0 from
            // the process means the check passes.
            ping = runtime.exec(System.getProperty("music.ping", "/system/bin/ping -c 1 captive.apple.com"));
            // waitFor blocks the calling thread until the process exits, with no timeout of its
            // own.
            return ping.waitFor() == 0;
        } catch (Exception e) {
            e.toString();
        } finally {
            // Destroying the process also closes its streams.
            if (ping != null) {
                ping.destroy();
            }
        }

        return false;
    }

    @Override
    public long getLastSyncTime() {
        // Returns -1 here; subclasses may override it.
        return -1L;
    }

    @Override
    public String getAccountToken() {
        return null;
    }

    /**
     * Parent of the foothill, playback_assets and playback_queue folders.
     */
    abstract File getStorageRoot();
}
