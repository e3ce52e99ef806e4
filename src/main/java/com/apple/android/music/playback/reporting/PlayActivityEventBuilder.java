/*
 * Gathers the fields of one play activity event through setters, and build() copies them into a
 * PlayActivityEvent. The constructor already fills the id and time fields, so a new builder
 * carries a fresh id and the moment it was created. Several setters are aliases that write the
 * same field, and the last call wins. Source and container names are appended to the feature name,
 * while setPageName replaces it, so the page must be set before them.
 */
package com.apple.android.music.playback.reporting;

import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Collects the fields of one play activity event: the player and the queue's provider fill it,
 * build() freezes it.
 */
public final class PlayActivityEventBuilder {
    /**
     * Package-private so PlayActivityEvent can copy the fields directly; numbers left unset stay 0
     * and strings stay null.
     */
    int containerType;
    long containerAdamId;
    String containerCloudAlbumId;
    long playlistCloudId;
    String playlistGlobalId;
    String playlistVersionHash;
    String stationId;
    String stationHash;
    int itemType;
    int itemMediaType;
    long itemCloudId;
    long itemPurchaseId;
    long itemSubscriptionId;
    String itemLyricsId;
    long itemDuration;
    long itemStartPosition;
    long itemEndPosition;
    int eventType;
    int eventEndReasonType;
    int eventReasonHintType;
    boolean offline;
    boolean subscriptionEnabled;
    String featureName;
    String storeFrontId;
    /**
     * Primitive here, but boxed in the event.
     */
    long persistentId;
    UUID universalId;
    long timestamp;
    int timeZoneOffset;
    boolean privateEnabled;
    String recommendationId;
    byte[] timedMetadata;
    Map trackInfo;
    String clientAppPackageName;
    String clientAppVersion;

    /**
     * Every event gets its own ids and the time and time zone offset of its creation.
     */
    public PlayActivityEventBuilder() {
        // UUID.randomUUID gives a random version 4 UUID.
        universalId = UUID.randomUUID();
        // Takes the UUID's high 64 bits with the sign bit cleared, so the id is never negative;
        // high bits of 0x8000000000000001 give 1.
        persistentId = universalId.getMostSignificantBits() & Long.MAX_VALUE;
        // Wall-clock milliseconds since the epoch, taken when the builder is created, not at
        // build().
        timestamp = System.currentTimeMillis();
        // getOffset(timestamp) returns milliseconds east of UTC, including any daylight saving in
        // force at that instant.
        timeZoneOffset = TimeZone.getDefault().getOffset(timestamp);
    }

    /**
     * Each call makes a new event from the current fields, and every event shares the same byte
     * array and map.
     */
    public PlayActivityEvent build() {
        return new PlayActivityEvent(this);
    }

    public void setContainerType(int containerType) {
        this.containerType = containerType;
    }

    public void setContainerAdamId(long containerAdamId) {
        this.containerAdamId = containerAdamId;
    }

    /**
     * The numeric id of the queue's container.
     */
    public void setContainerId(long containerId) {
        // Writes the same field as setContainerAdamId; whichever is called last sets it.
        this.containerAdamId = containerId;
    }

    /**
     * A container id that is not a number: a playlist's global id.
     */
    public void setContainerStringId(String containerId) {
        // Writes playlistGlobalId, so this setter and setPlaylistGlobalId overwrite each other.
        this.playlistGlobalId = containerId;
    }

    public void setContainerCloudAlbumId(String containerCloudAlbumId) {
        this.containerCloudAlbumId = containerCloudAlbumId;
    }

    public void setPlaylistCloudId(long playlistCloudId) {
        this.playlistCloudId = playlistCloudId;
    }

    public void setPlaylistGlobalId(String playlistGlobalId) {
        this.playlistGlobalId = playlistGlobalId;
    }

    public void setPlaylistVersionHash(String playlistVersionHash) {
        this.playlistVersionHash = playlistVersionHash;
    }

    public void setStationId(String stationId) {
        this.stationId = stationId;
    }

    public void setStationHash(String stationHash) {
        this.stationHash = stationHash;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    /**
     * The provider's reporting media type is the event's item type.
     */
    public void setMediaType(int mediaType) {
        // Shares itemType with setItemType.
        this.itemType = mediaType;
    }

    public void setItemMediaType(int itemMediaType) {
        this.itemMediaType = itemMediaType;
    }

    /**
     * The provider's playable type (1 video, 0 audio) is the event's media type.
     */
    public void setPlayableType(int playableType) {
        // Shares itemMediaType with setItemMediaType.
        this.itemMediaType = playableType;
    }

    public void setItemCloudId(long itemCloudId) {
        this.itemCloudId = itemCloudId;
    }

    public void setItemPurchaseId(long itemPurchaseId) {
        this.itemPurchaseId = itemPurchaseId;
    }

    public void setItemSubscriptionId(long itemSubscriptionId) {
        this.itemSubscriptionId = itemSubscriptionId;
    }

    /**
     * The item's numeric store id, which is its subscription id.
     */
    public void setItemId(long itemId) {
        // setItemId, setItemSubscriptionId and setSubscriptionStoreId all write
        // itemSubscriptionId, and the last call wins.
        this.itemSubscriptionId = itemId;
    }

    public void setSubscriptionStoreId(long subscriptionStoreId) {
        this.itemSubscriptionId = subscriptionStoreId;
    }

    public void setItemLyricsId(String itemLyricsId) {
        this.itemLyricsId = itemLyricsId;
    }

    public void setItemDuration(long itemDuration) {
        this.itemDuration = itemDuration;
    }

    public void setDuration(long duration) {
        // An alias of setItemDuration.
        this.itemDuration = duration;
    }

    public void setItemStartPosition(long itemStartPosition) {
        this.itemStartPosition = itemStartPosition;
    }

    public void setItemEndPosition(long itemEndPosition) {
        this.itemEndPosition = itemEndPosition;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public void setEventEndReasonType(int eventEndReasonType) {
        this.eventEndReasonType = eventEndReasonType;
    }

    public void setEventReasonHintType(int eventReasonHintType) {
        this.eventReasonHintType = eventReasonHintType;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public void setSubscriptionEnabled(boolean subscriptionEnabled) {
        this.subscriptionEnabled = subscriptionEnabled;
    }

    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    /**
     * The page playback started from names the feature.
     */
    public void setPageName(String pageName) {
        // Replaces any feature name, including parts already appended by setSourceName or
        // setContainerName.
        this.featureName = pageName;
    }

    /**
     * The source and container names describe the feature further, after the page.
     */
    public void setSourceName(String sourceName) {
        // For example, page "Browse", then source "Radio", then container "Top" gives "Browse /
        // Radio / Top".
        appendFeatureName(sourceName);
    }

    public void setContainerName(String containerName) {
        appendFeatureName(containerName);
    }

    public void setStoreFrontId(String storeFrontId) {
        this.storeFrontId = storeFrontId;
    }

    public void setPersistentId(long persistentId) {
        // Overrides the value derived from universalId, after which the two are no longer related.
        this.persistentId = persistentId;
    }

    public void setTimestamp(long timestamp) {
        // timeZoneOffset is not recomputed here and still holds the offset for the construction
        // time.
        this.timestamp = timestamp;
    }

    public void setTimeZoneOffset(int timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public void setPrivateEnabled(boolean privateEnabled) {
        this.privateEnabled = privateEnabled;
    }

    public void setRecommendationId(String recommendationId) {
        this.recommendationId = recommendationId;
    }

    public void setTimedMetadata(byte[] timedMetadata) {
        this.timedMetadata = timedMetadata;
    }

    public void setTrackInfo(Map trackInfo) {
        this.trackInfo = trackInfo;
    }

    public void setClientAppPackageName(String clientAppPackageName) {
        this.clientAppPackageName = clientAppPackageName;
    }

    public void setClientAppVersion(String clientAppVersion) {
        this.clientAppVersion = clientAppVersion;
    }

    private void appendFeatureName(String name) {
        if (name != null) {
            // A null name is ignored. When there is no feature name yet, the name becomes the
            // feature name as it is; otherwise it is joined on with " / ".
            featureName = featureName == null ? name : featureName + " / " + name;
        }
    }
}
