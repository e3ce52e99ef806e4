/*
 * Maps MediaItem to and from the SQLite table media_item. createSchema and dropSchema manage the
 * table and its two indexes, toContentValues turns an item into a row for insertion, and
 * fromCursor rebuilds an item from the cursor's current row. Numeric ids are stored as INTEGER
 * through putNullableLong and turned back into decimal strings on read. Dates are stored as epoch
 * milliseconds and booleans as 1 or 0. createSchema must run before rows are written or read, and
 * the column names must match across all four methods.
 */
package com.apple.android.music.playback.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

public final class MediaItemTable {

    public static void createSchema(final SQLiteDatabase db) {
        // store_id is the INTEGER PRIMARY KEY, so each row is keyed by the numeric store id and a
        // second row with the same id conflicts with the first.
        db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s TEXT, %s INTEGER, %s TEXT, %s INTEGER, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER);",
                "media_item",
                "store_id",
                "type",
                "title",
                "album_id",
                "album_title",
                "artist_id",
                "artist_name",
                "album_artist_name",
                "url",
                "artwork_url",
                "asset_url",
                "genre_name",
                "composer_name",
                "duration",
                "available",
                "release_date",
                "album_track_number",
                "album_track_count",
                "album_disc_number",
                "album_disc_count",
                "explicit_content_rating",
                "lyrics_available",
                "media_should_bookmark_play_position"
        ));
        // Both indexes are named so that dropSchema can remove them by name.
        db.execSQL(String.format("CREATE INDEX %s ON %s (%s);", "media_item_available", "media_item", "available"));
        db.execSQL(String.format("CREATE INDEX %s ON %s (%s);", "media_item_explicit_rating", "media_item", "explicit_content_rating"));
    }

    public static void dropSchema(final SQLiteDatabase db) {
        // IF EXISTS lets this run even when the schema was never created, and the indexes go
        // before the table they belong to.
        db.execSQL(String.format("DROP INDEX IF EXISTS %s", "media_item_available"));
        db.execSQL(String.format("DROP INDEX IF EXISTS %s", "media_item_explicit_rating"));
        db.execSQL(String.format("DROP TABLE IF EXISTS %s;", "media_item"));
    }

    public static void deleteAllItems(final SQLiteDatabase db) {
        // A null where clause deletes every row while keeping the table and its indexes.
        db.delete("media_item", null, null);
    }

    public static ContentValues toContentValues(final MediaItem mediaItem) {
        // Items without a store id give null instead of values, so callers must check the result
        // before inserting it.
        if (mediaItem.storeId == null || mediaItem.storeId.isEmpty()) return null;
        final ContentValues cv = new ContentValues(21);
        // Ids pass through putNullableLong: "123" is stored as the integer 123, while a null or
        // non-numeric id is stored as NULL.
        putNullableLong(cv, "store_id", mediaItem.storeId);
        cv.put("type", mediaItem.type);
        cv.put("title", mediaItem.title);
        putNullableLong(cv, "album_id", mediaItem.albumId);
        cv.put("album_title", mediaItem.albumTitle);
        putNullableLong(cv, "artist_id", mediaItem.artistId);
        cv.put("artist_name", mediaItem.artistName);
        cv.put("album_artist_name", mediaItem.albumArtistName);
        cv.put("url", mediaItem.url);
        cv.put("artwork_url", mediaItem.artworkUrl);
        cv.put("asset_url", mediaItem.assetUrl);
        cv.put("genre_name", mediaItem.genreName);
        cv.put("composer_name", mediaItem.composerName);
        cv.put("duration", mediaItem.duration);
        // ContentValues stores booleans as 1 or 0, which fromCursor reads back by comparing with
        // 1.
        cv.put("available", mediaItem.available);
        // The date is stored as milliseconds since the epoch. A missing date stays NULL, so
        // fromCursor can leave releaseDate null.
        if (mediaItem.getReleaseDate() != null) {
            cv.put("release_date", mediaItem.releaseDate.getTime());
        } else {
            cv.putNull("release_date");
        }
        cv.put("album_track_number", mediaItem.albumTrackNumber);
        cv.put("album_track_count", mediaItem.albumTrackCount);
        cv.put("album_disc_number", mediaItem.albumDiscNumber);
        cv.put("album_disc_count", mediaItem.albumDiscCount);
        cv.put("explicit_content_rating", mediaItem.explicitContentRating);
        cv.put("lyrics_available", mediaItem.lyricsAvailable);
        cv.put("media_should_bookmark_play_position", mediaItem.mediaShouldBookmarkPlayPosition);
        return cv;
    }

    public static MediaItem fromCursor(final Cursor cursor) {
        final MediaItem mediaItem = new MediaItem();
        // Ids come back as the decimal text of the stored integer, so an id stored from "0042"
        // reads back as "42". A NULL column leaves the field null.
        if (!cursor.isNull(cursor.getColumnIndex("store_id"))) {
            mediaItem.storeId = Long.toString(cursor.getLong(cursor.getColumnIndex("store_id")));
        }
        mediaItem.type = cursor.getInt(cursor.getColumnIndex("type"));
        mediaItem.title = cursor.getString(cursor.getColumnIndex("title"));
        if (!cursor.isNull(cursor.getColumnIndex("album_id"))) {
            mediaItem.albumId = Long.toString(cursor.getLong(cursor.getColumnIndex("album_id")));
        }
        mediaItem.albumTitle = cursor.getString(cursor.getColumnIndex("album_title"));
        if (!cursor.isNull(cursor.getColumnIndex("artist_id"))) {
            mediaItem.artistId = Long.toString(cursor.getLong(cursor.getColumnIndex("artist_id")));
        }
        mediaItem.artistName = cursor.getString(cursor.getColumnIndex("artist_name"));
        mediaItem.albumArtistName = cursor.getString(cursor.getColumnIndex("album_artist_name"));
        mediaItem.url = cursor.getString(cursor.getColumnIndex("url"));
        mediaItem.artworkUrl = cursor.getString(cursor.getColumnIndex("artwork_url"));
        mediaItem.assetUrl = cursor.getString(cursor.getColumnIndex("asset_url"));
        mediaItem.genreName = cursor.getString(cursor.getColumnIndex("genre_name"));
        mediaItem.composerName = cursor.getString(cursor.getColumnIndex("composer_name"));
        mediaItem.duration = cursor.getLong(cursor.getColumnIndex("duration"));
        // Only the value 1 reads as true.
        mediaItem.available = cursor.getInt(cursor.getColumnIndex("available")) == 1;
        if (!cursor.isNull(cursor.getColumnIndex("release_date"))) {
            mediaItem.releaseDate = new Date(cursor.getLong(cursor.getColumnIndex("release_date")));
        }
        mediaItem.albumTrackNumber = cursor.getInt(cursor.getColumnIndex("album_track_number"));
        mediaItem.albumTrackCount = cursor.getInt(cursor.getColumnIndex("album_track_count"));
        mediaItem.albumDiscNumber = cursor.getInt(cursor.getColumnIndex("album_disc_number"));
        mediaItem.albumDiscCount = cursor.getInt(cursor.getColumnIndex("album_disc_count"));
        mediaItem.explicitContentRating = cursor.getInt(cursor.getColumnIndex("explicit_content_rating"));
        mediaItem.lyricsAvailable = cursor.getInt(cursor.getColumnIndex("lyrics_available")) == 1;
        mediaItem.mediaShouldBookmarkPlayPosition = cursor.getInt(cursor.getColumnIndex("media_should_bookmark_play_position")) == 1;
        return mediaItem;
    }

    private static void putNullableLong(final ContentValues cv, final String column, final String value) {
        // Long.parseLong throws NumberFormatException on null as well as on non-digit text, so
        // both end up as NULL. For example, "abc" and null store NULL, while "7" stores 7.
        try {
            cv.put(column, Long.parseLong(value));
        } catch (NumberFormatException e) {
            cv.putNull(column);
        }
    }
}
