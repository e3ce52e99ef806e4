package com.apple.android.music.playback.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;

import com.apple.android.music.playback.format.StorefrontResolver;
import com.apple.android.music.playback.session.AuthPreferences;
import com.apple.android.music.playback.session.PlaybackPreferences;

import java.io.File;
import java.io.IOException;

/**
 * The environment of a player in this app: storage in the app's files, the tokens that
 * createLocalController stored, and the user's storefront.
 */
final class DefaultPlayerEnvironment extends BasePlayerEnvironment {

    DefaultPlayerEnvironment(Context context) {
        super(context);
    }

    @Override
    File getStorageRoot() {
        // This is internal app storage, which is removed when the app is uninstalled.
        return appContext.getFilesDir();
    }

    @Override
    public void setPreferredFormat(String preferredFormat) {
        // Formats are chosen per item by the asset flavors; there is no global preference.
    }

    @Override
    public String getDeveloperToken() {
        return AuthPreferences.getInstance(appContext).getDeveloperToken();
    }

    @Override
    public String getUserToken() {
        return AuthPreferences.getInstance(appContext).getUserToken();
    }

    /**
     * The service requests send the developer token under this name.
     */
    @Override
    public String getLicenseUrl() {
        return getDeveloperToken();
    }

    /**
     * The service requests send the user token under this name.
     */
    @Override
    public String getAuthUrl() {
        return getUserToken();
    }

    /**
     * The service requests send the user agent under this name.
     */
    @Override
    public String getMetadataUrl() {
        return getUserAgent();
    }

    /**
     * The service requests send the storefront under this name.
     */
    @Override
    public String getArtworkUrl() {
        return getStorefrontId();
    }

    @Override
    public String getLyricsUrl() {
        return null;
    }

    @Override
    public String getDeviceModel() {
        return Build.MODEL;
    }

    @Override
    public String getAppVersion() {
        try {
            // A missing package gives null, which the user agent then prints as "null".
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getUserAgent() {
        // This gives "package/versionName (Android release; model)".
        return appContext.getPackageName() + "/" + getAppVersion()
                + " (Android " + Build.VERSION.RELEASE + "; " + getDeviceModel() + ")";
    }

    /**
     * Null when the storefront cannot be resolved now.
     */
    @Override
    public String getStorefrontId() {
        try {
            // The first call for a user token may wait on the network for up to the two 10-second
            // timeouts, so avoid calling it on the main thread.
            return StorefrontResolver.resolve(this);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean isSubscriptionEnabled() {
        // Any nonzero subscription status counts as subscribed.
        return PlaybackPreferences.getInstance(appContext).getSubscriptionStatus() != 0;
    }

    /**
     * On a mobile network without high quality allowed, the lower quality is played.
     */
    @Override
    public int getQualitySetting() {
        // 1 is the lower quality and 0 is the default.
        return getActiveNetworkType() == ConnectivityManager.TYPE_MOBILE && !isDownloadAllowed() ? 1 : 0;
    }

    @Override
    public boolean isNetworkReachable() {
        // The network must be up and must not be held behind a captive portal.
        return isNetworkAvailable() && isCaptivePortalFree();
    }

    /**
     * Subscription playback holds a lease, which is renewed when playback resumes.
     */
    @Override
    public boolean shouldNotifyOnResume() {
        return isSubscriptionEnabled();
    }

    @Override
    public String getReportingDatabaseName() {
        return "play_activity.db";
    }
}
