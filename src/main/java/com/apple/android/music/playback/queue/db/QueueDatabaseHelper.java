/*
 * Opens the queue's SQLite database at version 1. onCreate builds media_item through
 * MediaItemTable and then the provider link table. Any version change drops both tables and builds
 * them anew, so stored queue data does not survive an upgrade. reset() empties the data but keeps
 * the schema.
 */
package com.apple.android.music.playback.queue.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.apple.android.music.playback.core.PlayerEnvironment;
import com.apple.android.music.playback.model.MediaItemTable;

/**
 * The queue's database: the items of the providers (media_item) and which provider holds which
 * item at which position (provider_media_item).
 */
public final class QueueDatabaseHelper extends SQLiteOpenHelper {

    public QueueDatabaseHelper(PlayerEnvironment environment) {
        super(environment.getContext(), "playback_queue.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        MediaItemTable.createSchema(db);
        // The key (provider_id, position) allows one item per slot of a provider, while the same
        // media_item_id may fill many slots.
        db.execSQL("CREATE TABLE provider_media_item (provider_id INTEGER NOT NULL, position INTEGER NOT NULL, "
                + "media_item_id INTEGER NOT NULL, PRIMARY KEY (provider_id, position));");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS provider_media_item;");
        MediaItemTable.dropSchema(db);
        onCreate(db);
    }

    /**
     * Empties both tables, keeping the schema.
     */
    public void reset() {
        // getWritableDatabase may create or upgrade the database on its first call.
        final SQLiteDatabase db = getWritableDatabase();
        // Link rows are removed first, then the items.
        db.delete("provider_media_item", null, null);
        MediaItemTable.deleteAllItems(db);
    }
}
