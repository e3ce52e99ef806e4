/*
 * Holds the metadata for one media item and serves it through the PlayerMediaItem getters. A few
 * answers are derived from stored fields instead of being stored themselves: playability,
 * explicitness, the id kind and the artwork URL. The same fields travel three ways. They go
 * through an Android Parcel via writeToParcel and the private Parcel constructor, and through Java
 * serialization via writeExternal and readExternal. They also go through SQLite via
 * MediaItemTable, which reads and writes the package-private fields directly. Each write/read pair
 * must list the fields in the same order and with the same primitive width, because neither format
 * carries field names.
 */
package com.apple.android.music.playback.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.apple.android.music.playback.format.TimeUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.regex.Pattern;

public final class MediaItem implements PlayerMediaItem, Externalizable {

    /**
     * Android looks up this static field by name to rebuild items from a Parcel, and both
     * interface methods delegate to the helper methods below.
     */
    public static final Parcelable.Creator<MediaItem> CREATOR = new Parcelable.Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(final Parcel in) {
            return createItem(in);
        }

        @Override
        public MediaItem[] newArray(final int size) {
            return createArray(size);
        }

        public MediaItem createItem(final Parcel in) {
            return new MediaItem(in);
        }

        public MediaItem[] createArray(final int size) {
            return new MediaItem[size];
        }
    };

    // Placeholder tokens for width, height, crop and format in artwork URL templates
    private static final Pattern ARTWORK_TOKEN_PATTERN = Pattern.compile("(\\{w\\})|(\\{h\\})|(\\{c\\})|(\\{f\\})");

    /**
     * Fields are package-private so MediaItemTable can fill and read them without setters. The
     * defaults below are what an item built with the no-argument constructor reports.
     */
    String storeId = null;
    int type = 0;
    String title = null;
    String albumId = null;
    String albumTitle = null;
    String artistId = null;
    String artistName = null;
    String albumArtistName = null;
    String url = null;
    String artworkUrl = null;
    String assetUrl = null;
    String genreName = null;
    String composerName = null;
    boolean available = false;
    /**
     * -1 marks an unknown duration and is what getDuration returns until a reader sets a value.
     */
    long duration = -1;
    Date releaseDate = null;
    int albumTrackNumber = 0;
    int albumTrackCount = 0;
    int albumDiscNumber = 0;
    int albumDiscCount = 0;
    /**
     * The default 100 is below the 500 threshold in isExplicitContent, so a fresh item counts as
     * not explicit.
     */
    int explicitContentRating = 100;
    boolean lyricsAvailable = false;
    boolean mediaShouldBookmarkPlayPosition = false;

    @Override
    public String getStoreId() {
        return storeId;
    }

    /**
     * Returns the same id as getStoreId, since no separate subscription id field exists.
     */
    @Override
    public String getSubscriptionStoreId() {
        return storeId;
    }

    @Override
    public int getType() {
        return type;
    }

    /**
     * 1 for a numeric store id, which reporting reads as a number, and 0 for any other id.
     */
    @Override
    public int getItemIdType() {
        // matches needs the whole string to be digits: "12345" gives 1, while "12a" or "" gives 0.
        // The null check runs first, so a null id also gives 0 instead of throwing.
        return storeId != null && !storeId.isEmpty() && storeId.matches("[0-9]+") ? 1 : 0;
    }

    @Override
    public int getContentKind() {
        return 3;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getAlbumSubscriptionStoreId() {
        return albumId;
    }

    @Override
    public String getAlbumTitle() {
        return albumTitle;
    }

    @Override
    public String getArtistSubscriptionStoreId() {
        return artistId;
    }

    @Override
    public String getArtistName() {
        return artistName;
    }

    @Override
    public String getAlbumArtistName() {
        return albumArtistName;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getArtworkUrl() {
        // Defaults to a 512 by 512 request.
        return getArtworkUrl(512, 512);
    }

    @Override
    public String getArtworkUrl(final int w, final int h) {
        if (artworkUrl == null) {
            return null;
        } else {
            return TimeUtils.artworkUrl(artworkUrl, w, h, "bb");
        }
    }

    @Override
    public String getAssetUrl() {
        return assetUrl;
    }

    /**
     * The asset lookup asks for the item by its store id.
     */
    @Override
    public String getRequestParameters() {
        // For store id "42" the result is "salableAdamId=42", and a null id yields null rather
        // than an empty string.
        return storeId != null ? "salableAdamId=" + storeId : null;
    }

    @Override
    public String getGenreName() {
        return genreName;
    }

    @Override
    public String getComposerName() {
        return composerName;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public Date getReleaseDate() {
        return releaseDate;
    }

    @Override
    public int getAlbumTrackNumber() {
        return albumTrackNumber;
    }

    @Override
    public int getAlbumTrackCount() {
        return albumTrackCount;
    }

    @Override
    public int getAlbumDiscNumber() {
        return albumDiscNumber;
    }

    @Override
    public int getAlbumDiscCount() {
        return albumDiscCount;
    }

    @Override
    public boolean isExplicitContent() {
        // Ratings of 500 and up count as explicit: 500 gives true and 499 gives false.
        return explicitContentRating >= 500;
    }

    @Override
    public int getExplicitContentRating() {
        return explicitContentRating;
    }

    @Override
    public boolean isPlayableContent() {
        // Types 1 to 4 depend on the available flag and types 5 to 7 are playable regardless of
        // it. Every other type value, including the default 0, is not playable.
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
                return available;
            case 5:
            case 6:
            case 7:
                return true;
            default:
                return false;
        }
    }

    /**
     * Any playable item may be loaded while the one before it plays.
     */
    @Override
    public boolean isPrefetchable() {
        return isPlayableContent();
    }

    @Override
    public boolean hasLyricsAvailable() {
        return lyricsAvailable;
    }

    @Override
    public boolean isMusicVideo() {
        return type == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order and encoding here must mirror the Parcel constructor exactly. A Parcel is
     * positional, so adding, removing or reordering one field shifts every later read.
     */
    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(storeId);
        out.writeInt(type);
        out.writeString(title);
        out.writeString(albumId);
        out.writeString(albumTitle);
        out.writeString(artistId);
        out.writeString(artistName);
        out.writeString(albumArtistName);
        out.writeString(url);
        out.writeString(artworkUrl);
        out.writeString(assetUrl);
        out.writeString(genreName);
        out.writeString(composerName);
        // Booleans go as one byte, except the last flag, which goes as an int. The constructor
        // reads each back with the matching readByte or readInt call.
        out.writeByte(available ? (byte) 1 : 0);
        out.writeLong(duration);
        // writeSerializable accepts a null date, and readSerializable hands it back as null.
        out.writeSerializable(releaseDate);
        out.writeInt(albumTrackNumber);
        out.writeInt(albumTrackCount);
        out.writeInt(albumDiscNumber);
        out.writeInt(albumDiscCount);
        out.writeInt(explicitContentRating);
        out.writeByte(lyricsAvailable ? (byte)1 : 0);
        out.writeInt(mediaShouldBookmarkPlayPosition ? 1 : 0);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(storeId);
        out.writeInt(type);
        out.writeObject(title);
        out.writeObject(albumId);
        out.writeObject(albumTitle);
        out.writeObject(artistId);
        out.writeObject(artistName);
        out.writeObject(albumArtistName);
        out.writeObject(url);
        out.writeObject(artworkUrl);
        out.writeObject(assetUrl);
        out.writeObject(genreName);
        out.writeObject(composerName);
        out.writeBoolean(available);
        out.writeLong(duration);
        out.writeObject(releaseDate);
        out.writeInt(albumTrackNumber);
        out.writeInt(albumTrackCount);
        out.writeInt(albumDiscNumber);
        out.writeInt(albumDiscCount);
        out.writeInt(explicitContentRating);
        out.writeBoolean(lyricsAvailable);
        out.writeBoolean(mediaShouldBookmarkPlayPosition);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The casts assume the stream was produced by writeExternal. A stream in another layout
        // fails with ClassCastException or fills fields with wrong values.
        storeId = (String) in.readObject();
        type = in.readInt();
        title = (String) in.readObject();
        albumId = (String) in.readObject();
        albumTitle = (String) in.readObject();
        artistId = (String) in.readObject();
        artistName = (String) in.readObject();
        albumArtistName = (String) in.readObject();
        url = (String) in.readObject();
        artworkUrl = (String) in.readObject();
        assetUrl = (String) in.readObject();
        genreName = (String) in.readObject();
        composerName = (String) in.readObject();
        available = in.readBoolean();
        duration = in.readLong();
        releaseDate = (Date) in.readObject();
        albumTrackNumber = in.readInt();
        albumTrackCount = in.readInt();
        albumDiscNumber = in.readInt();
        albumDiscCount = in.readInt();
        explicitContentRating = in.readInt();
        lyricsAvailable = in.readBoolean();
        mediaShouldBookmarkPlayPosition = in.readBoolean();
    }

    /**
     * Externalizable needs a public no-argument constructor, which deserialization calls before
     * readExternal. MediaItemTable.fromCursor also starts from it.
     */
    public MediaItem() {

    }

    /**
     * Reached only through CREATOR, and reads in the exact order writeToParcel wrote.
     */
    private MediaItem(final Parcel in) {
        storeId = in.readString();
        type = in.readInt();
        title = in.readString();
        albumId = in.readString();
        albumTitle = in.readString();
        artistId = in.readString();
        artistName = in.readString();
        albumArtistName = in.readString();
        url = in.readString();
        artworkUrl = in.readString();
        assetUrl = in.readString();
        genreName = in.readString();
        composerName = in.readString();
        // Any byte other than 1 reads as false.
        available = in.readByte() == 1;
        duration = in.readLong();
        releaseDate = (Date) in.readSerializable();
        albumTrackNumber = in.readInt();
        albumTrackCount = in.readInt();
        albumDiscNumber = in.readInt();
        albumDiscCount = in.readInt();
        explicitContentRating = in.readInt();
        lyricsAvailable = in.readByte() == 1;
        mediaShouldBookmarkPlayPosition = in.readInt() == 1;
    }
}
