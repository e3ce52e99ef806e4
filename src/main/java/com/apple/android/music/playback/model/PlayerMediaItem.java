package com.apple.android.music.playback.model;

import android.os.Parcelable;

import java.util.Date;

/**
 * A playable item as the queue, the sources and the reporting read it. MediaItem implements it.
 */
public interface PlayerMediaItem extends Parcelable {
    /**
     * AssetCache matches entries by this id followed by "/".
     */
    String getStoreId();

    String getSubscriptionStoreId();

    /**
     * 1 when getStoreId holds a numeric store id.
     */
    int getItemIdType();

    int getType();

    int getContentKind();

    String getTitle();

    String getAlbumSubscriptionStoreId();

    String getAlbumTitle();

    String getArtistSubscriptionStoreId();

    String getArtistName();

    String getAlbumArtistName();

    String getSubtitle();

    String getUrl();

    String getArtworkUrl();

    String getArtworkUrl(int width, int height);

    String getAssetUrl();

    /**
     * Query parameters of the asset lookup for this item, or null when it has none.
     */
    String getRequestParameters();

    String getGenreName();

    String getComposerName();

    /**
     * This is in milliseconds. TimeUtils treats zero or less as unknown.
     */
    long getDuration();

    Date getReleaseDate();

    int getAlbumTrackNumber();

    int getAlbumTrackCount();

    int getAlbumDiscNumber();

    int getAlbumDiscCount();

    boolean isExplicitContent();

    int getExplicitContentRating();

    boolean isPlayableContent();

    /**
     * Whether the asset of this item may be loaded ahead, while the item before it plays.
     */
    boolean isPrefetchable();

    boolean hasLyricsAvailable();

    boolean isMusicVideo();
}
