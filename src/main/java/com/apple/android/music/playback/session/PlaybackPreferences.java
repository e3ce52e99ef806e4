/*
 * Reads playback, equalizer, network, content-rating and cache settings from a private
 * SharedPreferences file through one shared instance, returning fixed defaults for keys never
 * written. The instance registers itself as the file's change listener. It forwards changes of the
 * three rating keys and the cache-size key to every registered Listener; other keys cause no
 * callback.
 */
package com.apple.android.music.playback.session;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class PlaybackPreferences
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static volatile PlaybackPreferences INSTANCE;

    /**
     * Double-checked creation on the volatile field yields one instance, and only the application
     * context is held by it.
     */
    public static PlaybackPreferences getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (PlaybackPreferences.class) {
                if (INSTANCE == null) {
                    INSTANCE = new PlaybackPreferences(context.getApplicationContext());
                }
            }
        }
        return INSTANCE;
    }

    private final SharedPreferences prefs;
    private final Set<Listener> listeners;

    private PlaybackPreferences(Context context) {
        prefs = context.getSharedPreferences(
                "com.apple.android.music.playback_preferences",
                Context.MODE_PRIVATE);
        // Registering in the constructor means changes are forwarded from the moment the instance
        // exists.
        prefs.registerOnSharedPreferenceChangeListener(this);
        listeners = new CopyOnWriteArraySet<>();

        // Preferences version
        int version = prefs.getInt("version", 0);
        // Any stored version other than 1, including none (read as 0), is overwritten with 1; no
        // other keys are changed.
        if (version != 1) {
            prefs.edit().putInt("version", 1).apply();
        }
    }

    public boolean isEqEnabled() {
        return prefs.getBoolean("key_eq_enabled", false);
    }

    public int getEqPresetIndex() {
        return prefs.getInt("key_eq_current_preset_idx", 0);
    }

    public int getEqBassBoost() {
        return prefs.getInt("key_eq_bass_boost", 0);
    }

    public boolean isRenderV2Enabled() {
        return prefs.getBoolean("key_renderv2_enabled", true);
    }

    public int getSubscriptionStatus() {
        return prefs.getInt("subscription_status", 0);
    }

    public long getAssetCacheSize() {
        return prefs.getLong("asset_cache_size", 200000000L);
    }

    public boolean isCellularDataEnabled() {
        return prefs.getBoolean("cellular_data_enabled", true);
    }

    public boolean isHighQualityOnCellularEnabled() {
        // False whenever cellular data is off, whatever the stored flag says; with neither key set
        // the result is true && false, so false.
        return isCellularDataEnabled()
                && prefs.getBoolean("high_quality_on_cellular_enabled", false);
    }

    public boolean isPrivateListeningEnabled() {
        return prefs.getBoolean("private_listening_enabled", false);
    }

    public boolean isExplicitContentAllowed() {
        return prefs.getBoolean("explicit_content_allowed", true);
    }

    public int getMaxTvShowRating() {
        return prefs.getInt("max_tv_show_rating_allowed", 1000);
    }

    public int getMaxMovieRating() {
        return prefs.getInt("max_movie_rating_allowed", 1000);
    }

    /**
     * The copy-on-write set keeps one entry when the same listener is added twice, and an add
     * during a notification does not disturb the loop in progress.
     */
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any of the three rating keys calls onRatingChanged on every listener, and the cache-size
        // key calls onCacheSizeChanged; a null key matches none and is ignored.
        if ("explicit_content_allowed".equals(key)
                || "max_movie_rating_allowed".equals(key)
                || "max_tv_show_rating_allowed".equals(key)) {
            for (Listener l : listeners) {
                l.onRatingChanged();
            }
        } else if ("asset_cache_size".equals(key)) {
            for (Listener l : listeners) {
                l.onCacheSizeChanged();
            }
        }
    }

    /**
     * Callbacks for rating-limit and cache-size changes; each runs once per matching key change.
     */
    public interface Listener {

        void onRatingChanged();

        void onCacheSizeChanged();
    }
}
