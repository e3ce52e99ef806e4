/*
 * Holds one play activity event as fields copied from a PlayActivityEventBuilder, and carries it
 * through a Parcel. A Parcel has no field names, so writeToParcel and the private Parcel
 * constructor must list the fields in the same order and with matching types. A new field has to
 * be added at the same spot in both, and in the builder copy. Booleans travel as the ints 1 and 0,
 * the UUID as a Serializable and the track info as a map.
 */
package com.apple.android.music.playback.reporting;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;
import java.util.UUID;

/**
 * One play activity event as it is stored and sent: a frozen copy of a PlayActivityEventBuilder.
 * It travels to the reporting service as an intent extra.
 */
public final class PlayActivityEvent implements Parcelable {

    /**
     * The Android Parcelable contract needs this static CREATOR so the framework can rebuild
     * events when reading a Parcel.
     */
    public static final Parcelable.Creator<PlayActivityEvent> CREATOR = new Parcelable.Creator<PlayActivityEvent>() {
        @Override
        public PlayActivityEvent createFromParcel(Parcel in) {
            return new PlayActivityEvent(in);
        }

        @Override
        public PlayActivityEvent[] newArray(int size) {
            // Only allocates the array; its entries start null.
            return new PlayActivityEvent[size];
        }
    };

    final int containerType;
    final long containerAdamId;
    final String containerCloudAlbumId;
    final long playlistCloudId;
    final String playlistGlobalId;
    final String playlistVersionHash;
    final String stationId;
    final String stationHash;
    final int itemType;
    final int itemMediaType;
    final long itemCloudId;
    final long itemPurchaseId;
    final long itemSubscriptionId;
    final String itemLyricsId;
    final long itemDuration;
    final long itemStartPosition;
    final long itemEndPosition;
    final int eventType;
    final int eventEndReasonType;
    final int eventReasonHintType;
    final boolean offline;
    final boolean subscriptionEnabled;
    final String featureName;
    final String storeFrontId;
    /**
     * This field is boxed, while the builder holds a primitive long that the copy boxes.
     */
    final Long persistentId;
    final UUID universalId;
    final long timestamp;
    final int timeZoneOffset;
    final boolean privateEnabled;
    final String recommendationId;
    /**
     * The array and the map below are the builder's own objects, assigned and not copied, so
     * changes made to them after build() show up in this event.
     */
    final byte[] timedMetadata;
    /**
     * A raw Map: its keys and values must be types a Parcel can write, or writeMap fails.
     */
    final Map trackInfo;
    final String clientAppPackageName;
    final String clientAppVersion;

    /**
     * A plain field-by-field copy; the builder's fields are package-private so this constructor
     * can read them.
     */
    PlayActivityEvent(PlayActivityEventBuilder builder) {
        containerType = builder.containerType;
        containerAdamId = builder.containerAdamId;
        containerCloudAlbumId = builder.containerCloudAlbumId;
        playlistCloudId = builder.playlistCloudId;
        playlistGlobalId = builder.playlistGlobalId;
        playlistVersionHash = builder.playlistVersionHash;
        stationId = builder.stationId;
        stationHash = builder.stationHash;
        itemType = builder.itemType;
        itemMediaType = builder.itemMediaType;
        itemCloudId = builder.itemCloudId;
        itemPurchaseId = builder.itemPurchaseId;
        itemSubscriptionId = builder.itemSubscriptionId;
        itemLyricsId = builder.itemLyricsId;
        itemDuration = builder.itemDuration;
        itemStartPosition = builder.itemStartPosition;
        itemEndPosition = builder.itemEndPosition;
        eventType = builder.eventType;
        eventEndReasonType = builder.eventEndReasonType;
        eventReasonHintType = builder.eventReasonHintType;
        offline = builder.offline;
        subscriptionEnabled = builder.subscriptionEnabled;
        featureName = builder.featureName;
        storeFrontId = builder.storeFrontId;
        persistentId = builder.persistentId;
        universalId = builder.universalId;
        timestamp = builder.timestamp;
        timeZoneOffset = builder.timeZoneOffset;
        privateEnabled = builder.privateEnabled;
        recommendationId = builder.recommendationId;
        timedMetadata = builder.timedMetadata;
        trackInfo = builder.trackInfo;
        clientAppPackageName = builder.clientAppPackageName;
        clientAppVersion = builder.clientAppVersion;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    private PlayActivityEvent(Parcel in) {
        containerType = in.readInt();
        containerAdamId = in.readLong();
        containerCloudAlbumId = in.readString();
        playlistCloudId = in.readLong();
        playlistGlobalId = in.readString();
        playlistVersionHash = in.readString();
        stationId = in.readString();
        stationHash = in.readString();
        itemType = in.readInt();
        itemMediaType = in.readInt();
        itemCloudId = in.readLong();
        itemPurchaseId = in.readLong();
        itemSubscriptionId = in.readLong();
        itemLyricsId = in.readString();
        itemDuration = in.readLong();
        itemStartPosition = in.readLong();
        itemEndPosition = in.readLong();
        eventType = in.readInt();
        eventEndReasonType = in.readInt();
        eventReasonHintType = in.readInt();
        // Any int other than 1 reads as false, and writeToParcel only ever writes 1 or 0.
        offline = in.readInt() == 1;
        subscriptionEnabled = in.readInt() == 1;
        featureName = in.readString();
        storeFrontId = in.readString();
        persistentId = in.readLong();
        // readSerializable returns Object, hence the cast; the value was written with
        // writeSerializable.
        universalId = (UUID) in.readSerializable();
        timestamp = in.readLong();
        timeZoneOffset = in.readInt();
        privateEnabled = in.readInt() == 1;
        recommendationId = in.readString();
        // createByteArray gives null back when a null array was written, so a missing
        // timedMetadata stays null.
        timedMetadata = in.createByteArray();
        // The class loader resolves the classes of the map's values. Whatever map type the builder
        // held, the field becomes a HashMap.
        trackInfo = in.readHashMap(PlayActivityEvent.class.getClassLoader());
        clientAppPackageName = in.readString();
        clientAppVersion = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(containerType);
        dest.writeLong(containerAdamId);
        dest.writeString(containerCloudAlbumId);
        dest.writeLong(playlistCloudId);
        dest.writeString(playlistGlobalId);
        dest.writeString(playlistVersionHash);
        dest.writeString(stationId);
        dest.writeString(stationHash);
        dest.writeInt(itemType);
        dest.writeInt(itemMediaType);
        dest.writeLong(itemCloudId);
        dest.writeLong(itemPurchaseId);
        dest.writeLong(itemSubscriptionId);
        dest.writeString(itemLyricsId);
        dest.writeLong(itemDuration);
        dest.writeLong(itemStartPosition);
        dest.writeLong(itemEndPosition);
        dest.writeInt(eventType);
        dest.writeInt(eventEndReasonType);
        dest.writeInt(eventReasonHintType);
        // Booleans are written as 1 or 0 to match the comparisons with 1 in the reader.
        dest.writeInt(offline ? 1 : 0);
        dest.writeInt(subscriptionEnabled ? 1 : 0);
        dest.writeString(featureName);
        dest.writeString(storeFrontId);
        dest.writeLong(persistentId);
        dest.writeSerializable(universalId);
        dest.writeLong(timestamp);
        dest.writeInt(timeZoneOffset);
        dest.writeInt(privateEnabled ? 1 : 0);
        dest.writeString(recommendationId);
        dest.writeByteArray(timedMetadata);
        // writeMap pairs with readHashMap in the Parcel constructor.
        dest.writeMap(trackInfo);
        dest.writeString(clientAppPackageName);
        dest.writeString(clientAppVersion);
    }
}
