/*
 * Keeps play activity events in a local SQLite table named pafevents so they can be read back and
 * cleared later. insertEvent writes one event's fields as columns, packs the UUID into 16 bytes
 * and stores the track info map with Java serialization. queryEvents reads every row back through
 * PlayActivityEventBuilder and reverses both encodings, and clearEvents empties the table. Version
 * 9 is passed to SQLiteOpenHelper, and any upgrade drops and recreates the table, so stored events
 * do not survive it. Exceptions raised while inserting or querying are caught inside the methods
 * and never reach the caller.
 */
package com.apple.android.music.playback.reporting;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.apple.android.music.playback.core.PlayerEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ReportingDatabase extends SQLiteOpenHelper {

    public static final String TAG = ReportingDatabase.class.getSimpleName();

    /**
     * The database file name comes from the environment; the version number 9 is what
     * SQLiteOpenHelper compares against the stored version to decide whether onUpgrade runs.
     */
    ReportingDatabase(PlayerEnvironment environment) {
        super(environment.getContext(), environment.getReportingDatabaseName(), null, 9);
    }

    /**
     * Writes one row per call, opening the writable database on demand; if building the values or
     * the insert fails, the exception is caught below and that event is not stored, with nothing
     * returned to tell the caller.
     */
    void insertEvent(PlayActivityEvent event) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues queueValues = new ContentValues();
            queueValues.put("containerType", event.containerType);
            queueValues.put("containerAdamId", event.containerAdamId);
            queueValues.put("containerCloudAlbumId", event.containerCloudAlbumId);
            queueValues.put("playlistCloudId", event.playlistCloudId);
            queueValues.put("playlistGlobalId", event.playlistGlobalId);
            queueValues.put("playlistVersionHash", event.playlistVersionHash);
            queueValues.put("stationId", event.stationId);
            queueValues.put("stationHash", event.stationHash);
            queueValues.put("itemType", event.itemType);
            queueValues.put("itemMediaType", event.itemMediaType);
            queueValues.put("itemCloudId", event.itemCloudId);
            queueValues.put("itemPurchaseId", event.itemPurchaseId);
            queueValues.put("itemSubscriptionId", event.itemSubscriptionId);
            queueValues.put("itemLyricsId", event.itemLyricsId);
            queueValues.put("itemDuration", event.itemDuration);
            queueValues.put("itemStartPosition", event.itemStartPosition);
            queueValues.put("itemEndPosition", event.itemEndPosition);
            queueValues.put("eventType", event.eventType);
            queueValues.put("eventEndReasonType", event.eventEndReasonType);
            queueValues.put("eventReasonHintType", event.eventReasonHintType);
            queueValues.put("offline", event.offline);
            queueValues.put("subscriptionEnabled", event.subscriptionEnabled);
            queueValues.put("featureName", event.featureName);
            queueValues.put("storeFrontId", event.storeFrontId);
            queueValues.put("persistentId", event.persistentId);
            queueValues.put("timestamp", event.timestamp);
            queueValues.put("timeZoneOffset", event.timeZoneOffset);
            queueValues.put("privateEnabled", event.privateEnabled);
            queueValues.put("recommendationId", event.recommendationId);
            queueValues.put("timedMetadata", event.timedMetadata);
            // A null UUID is stored as SQL NULL so that queryEvents can tell "no id" apart from a
            // 16-byte value and leave the builder's field untouched.
            if (event.universalId == null) {
                queueValues.putNull("universalId");
            } else {
                queueValues.put("universalId", uuidToBytes(event.universalId));
            }
            if (event.trackInfo == null) {
                queueValues.putNull("trackInfo");
            } else {
                // The map is written with standard Java serialization, so it and everything it
                // holds must be Serializable; otherwise writeObject throws and the whole row is
                // skipped by the catch below.
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
                objectOutputStream.writeObject(event.trackInfo);
                final byte[] data = byteArrayOutputStream.toByteArray();
                queueValues.put("trackInfo", data);
            }
            queueValues.put("clientAppPackageName", event.clientAppPackageName);
            queueValues.put("clientAppVersion", event.clientAppVersion);
            // insertOrThrow throws on a failed insert, for example a NOT NULL constraint, instead
            // of returning -1; that exception lands in the catch below like any other.
            db.insertOrThrow("pafevents", null, queueValues);
        } catch (Exception e) {
            String message = "Error while adding event to database PAF." + e;
        }
    }

    /**
     * Returns all stored rows as built events; a failure part way through stops the loop, and the
     * list holds only the events built before it.
     */
    List<PlayActivityEvent> queryEvents() {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM pafevents";
        Cursor cursor = db.rawQuery(query, null);
        // The row count sizes the list up front; it is only a capacity hint, so the list grows
        // correctly even if fewer rows are built.
        List<PlayActivityEvent> eventList = new ArrayList<>(cursor.getCount());
        try {
            if (cursor.moveToFirst()) {
                do {
                    PlayActivityEventBuilder event = new PlayActivityEventBuilder();
                    event.setContainerType(cursor.getInt(cursor.getColumnIndex("containerType")));
                    event.setContainerAdamId(cursor.getLong(cursor.getColumnIndex("containerAdamId")));
                    event.setContainerCloudAlbumId(cursor.getString(cursor.getColumnIndex("containerCloudAlbumId")));
                    event.setPlaylistCloudId(cursor.getLong(cursor.getColumnIndex("playlistCloudId")));
                    event.setPlaylistGlobalId(cursor.getString(cursor.getColumnIndex("playlistGlobalId")));
                    event.setPlaylistVersionHash(cursor.getString(cursor.getColumnIndex("playlistVersionHash")));
                    event.setStationId(cursor.getString(cursor.getColumnIndex("stationId")));
                    event.setStationHash(cursor.getString(cursor.getColumnIndex("stationHash")));
                    event.setItemType(cursor.getInt(cursor.getColumnIndex("itemType")));
                    event.setItemMediaType(cursor.getInt(cursor.getColumnIndex("itemMediaType")));
                    event.setItemCloudId(cursor.getLong(cursor.getColumnIndex("itemCloudId")));
                    event.setItemPurchaseId(cursor.getLong(cursor.getColumnIndex("itemPurchaseId")));
                    event.setItemSubscriptionId(cursor.getLong(cursor.getColumnIndex("itemSubscriptionId")));
                    event.setItemLyricsId(cursor.getString(cursor.getColumnIndex("itemLyricsId")));
                    event.setItemDuration(cursor.getLong(cursor.getColumnIndex("itemDuration")));
                    event.setItemStartPosition(cursor.getLong(cursor.getColumnIndex("itemStartPosition")));
                    event.setItemEndPosition(cursor.getLong(cursor.getColumnIndex("itemEndPosition")));
                    event.setEventType(cursor.getInt(cursor.getColumnIndex("eventType")));
                    event.setEventEndReasonType(cursor.getInt(cursor.getColumnIndex("eventEndReasonType")));
                    event.setEventReasonHintType(cursor.getInt(cursor.getColumnIndex("eventReasonHintType")));
                    // Booleans were stored by ContentValues as integers 1 or 0, so any positive
                    // value is read back as true.
                    event.setOffline(cursor.getInt(cursor.getColumnIndex("offline")) > 0);
                    event.setSubscriptionEnabled(cursor.getInt(cursor.getColumnIndex("subscriptionEnabled")) > 0);
                    event.setFeatureName(cursor.getString(cursor.getColumnIndex("featureName")));
                    event.setStoreFrontId(cursor.getString(cursor.getColumnIndex("storeFrontId")));
                    event.setPersistentId(cursor.getLong(cursor.getColumnIndex("persistentId")));
                    event.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
                    event.setTimeZoneOffset(cursor.getInt(cursor.getColumnIndex("timeZoneOffset")));
                    event.setPrivateEnabled(cursor.getInt(cursor.getColumnIndex("privateEnabled")) > 0);
                    event.setRecommendationId(cursor.getString(cursor.getColumnIndex("recommendationId")));
                    event.setTimedMetadata(cursor.getBlob(cursor.getColumnIndex("timedMetadata")));
                    // A NULL column yields a null blob and the event keeps no universalId; a blob
                    // of the wrong length gives null from bytesToUuid.
                    byte[] universalId = cursor.getBlob(cursor.getColumnIndex("universalId"));
                    if (universalId != null) {
                        event.universalId = bytesToUuid(universalId);
                    }
                    // Reverses the serialization in insertEvent; the result is cast to a raw Map,
                    // so the element types are not checked here.
                    byte[] data = cursor.getBlob(cursor.getColumnIndex("trackInfo"));
                    if (data != null) {
                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
                        ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
                        event.setTrackInfo((Map) objectInputStream.readObject());
                    }
                    event.setClientAppPackageName(cursor.getString(cursor.getColumnIndex("clientAppPackageName")));
                    event.setClientAppVersion(cursor.getString(cursor.getColumnIndex("clientAppVersion")));
                    eventList.add(event.build());
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            String msg = "error fetching playback events." + e;
        } finally {
            // The cursor is closed in the finally block so it is released whether the loop
            // finished, hit an exception or found no rows.
            if (null != cursor && !cursor.isClosed())
                cursor.close();
        }
        return eventList;
    }

    /**
     * A null where clause deletes every row; the table and its schema remain, so later inserts
     * work without re-creating it.
     */
    void clearEvents() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("pafevents", null, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // insertEvent never supplies _id, so SQLite assigns it as an INTEGER PRIMARY KEY. The
        // column names must match the keys in insertEvent and queryEvents exactly, because
        // getColumnIndex returns -1 for a name that is absent. IF NOT EXISTS lets this run safely
        // against a database that already has the table.
        String CREATE_EVENT_TABLE = "CREATE TABLE IF NOT EXISTS pafevents (" + "_id"
                                    + " INTEGER PRIMARY KEY, "
                                    + "containerType" + " INTEGER NOT NULL, "
                                    + "containerAdamId" + " INTEGER NOT NULL, "
                                    + "containerCloudAlbumId" + " TEXT, "
                                    + "playlistCloudId" + " INTEGER NOT NULL, "
                                    + "playlistGlobalId" + " TEXT, "
                                    + "playlistVersionHash" + " TEXT, "
                                    + "stationId" + " TEXT, "
                                    + "stationHash" + " TEXT, "
                                    + "itemType" + " INTEGER NOT NULL, "
                                    + "itemMediaType" + " INTEGER NOT NULL, "
                                    + "itemCloudId" + " INTEGER NOT NULL, "
                                    + "itemPurchaseId" + " INTEGER NOT NULL, "
                                    + "itemSubscriptionId" + " INTEGER NOT NULL, "
                                    + "itemLyricsId" + " TEXT, "
                                    + "itemDuration" + " INTEGER NOT NULL, "
                                    + "itemStartPosition" + " INTEGER NOT NULL, "
                                    + "itemEndPosition" + " INTEGER NOT NULL, "
                                    + "eventType" + " INTEGER NOT NULL, "
                                    + "eventEndReasonType" + " INTEGER NOT NULL, "
                                    + "eventReasonHintType" + " INTEGER NOT NULL, "
                                    + "offline" + " INTEGER NOT NULL, "
                                    + "subscriptionEnabled" + " INTEGER NOT NULL, "
                                    + "featureName" + " TEXT, "
                                    + "storeFrontId" + " TEXT, "
                                    + "persistentId" + " INTEGER NOT NULL, "
                                    + "universalId" + " BLOB, "
                                    + "timestamp" + " INTEGER NOT NULL, "
                                    + "timeZoneOffset" + " INTEGER NOT NULL, "
                                    + "privateEnabled" + " INTEGER NOT NULL, "
                                    + "recommendationId" + " TEXT, "
                                    + "timedMetadata" + " BLOB, "
                                    + "trackInfo" + " BLOB, "
                                    + "clientAppPackageName" + " TEXT, "
                                    + "clientAppVersion" + " TEXT "
                                    + ");";
        db.execSQL(CREATE_EVENT_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
        // Drops the table for any version change regardless of oldversion and newversion, so every
        // queued event is discarded before onCreate builds an empty table again.
        db.execSQL("DROP TABLE IF EXISTS pafevents");
        onCreate(db);
    }

    /**
     * Packs the UUID into 16 bytes in ByteBuffer's default big-endian order, most significant half
     * first; for example msb 1 and lsb 2 give bytes 0 to 6 as zero, byte 7 as 1, bytes 8 to 14 as
     * zero and byte 15 as 2.
     */
    private static byte[] uuidToBytes(UUID uuid) {
        if (uuid == null) {
            return null;
        } else {
            ByteBuffer buffer = ByteBuffer.wrap(new byte[16]);
            buffer.putLong(uuid.getMostSignificantBits());
            buffer.putLong(uuid.getLeastSignificantBits());
            return buffer.array();
        }
    }

    /**
     * Inverse of uuidToBytes, reading the two longs back in the same order; any array that is not
     * exactly 16 bytes yields null instead of a partial UUID.
     */
    private static UUID bytesToUuid(byte[] bytes) {
        if (bytes.length != 16) {
            return null;
        } else {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            long mostSignificantBits = buffer.getLong();
            long leastSignificantBits = buffer.getLong();
            return new UUID(mostSignificantBits, leastSignificantBits);
        }
    }
}
