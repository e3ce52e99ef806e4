package com.apple.android.music.playback.queue.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.apple.android.music.playback.model.MediaItem;
import com.apple.android.music.playback.model.MediaItemTable;
import com.apple.android.music.playback.queue.PlaybackQueue;
import com.apple.android.music.playback.queue.PlaybackQueueItemProvider;

import java.util.List;

/**
 * The catalog items of each provider, kept in the queue's database under the provider's id.
 */
public final class CatalogStore {
    private final PlaybackQueue queue;

    public CatalogStore(PlaybackQueue queue) {
        this.queue = queue;
    }

    /**
     * The provider's items in their order, as rows of media_item.
     */
    public Cursor query(PlaybackQueueItemProvider provider) {
        // Positions are written as 0, 1, 2, … by insert(), so this ordering gives the items back
        // in the order they were stored.
        return queue.getDatabase().rawQuery("SELECT media_item.* FROM provider_media_item"
                        + " JOIN media_item ON media_item.store_id = provider_media_item.media_item_id"
                        + " WHERE provider_media_item.provider_id = ? ORDER BY provider_media_item.position",
                new String[]{Integer.toString(provider.getCurrentIndex())});
    }

    /**
     * Stores the items in one transaction and returns how many were stored: all of them, or 0 when
     * the transaction failed. An item without a store id is not stored.
     */
    public int insert(PlaybackQueueItemProvider provider, List<MediaItem> items) {
        final SQLiteDatabase db = queue.getDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            // The old list is cleared inside the transaction, so a failed insert rolls the delete
            // back too and the provider keeps its previous items.
            clear(provider);
            for (MediaItem item : items) {
                final ContentValues values = MediaItemTable.toContentValues(item);
                // A skipped item takes no position, so the positions stay contiguous.
                if (values == null) {
                    continue;
                }
                // CONFLICT_REPLACE overwrites an item that is already stored instead of failing on
                // it.
                final long rowId = db.insertWithOnConflict("media_item", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                if (rowId == -1) {
                    // Returning before setTransactionSuccessful makes endTransaction in finally
                    // roll back everything, including the clear.
                    return 0;
                }
                final ContentValues link = new ContentValues(3);
                link.put("provider_id", provider.getCurrentIndex());
                link.put("position", count);
                link.put("media_item_id", rowId);
                // A failed link insert throws SQLException, which is caught below and rolls the
                // whole transaction back.
                db.insertOrThrow("provider_media_item", null, link);
                count++;
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            return 0;
        } finally {
            db.endTransaction();
        }
        return count;
    }

    public void clear(PlaybackQueueItemProvider provider) {
        queue.getDatabase().delete("provider_media_item", "provider_id = ?",
                new String[]{Integer.toString(provider.getCurrentIndex())});
    }
}
