/*
 * Supplies queue items fetched from the music catalog by id and cached through CatalogStore.
 * loadItems, run on the executor by the base class, first queries the cache; only when the cache
 * holds no rows does it request the ids over HTTP, parse the response into groups and keep their
 * items in a list. A RefreshTask then inserts that list into the store and replaces it with a
 * cursor over the stored rows. getCount and getItemAt read the cursor when present and the list
 * otherwise, locking on this so they never see the swap half done. Builder sets the ids, their
 * kind, the start index and the shuffle mode.
 */
package com.apple.android.music.playback.queue;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.apple.android.music.playback.format.ResponseParser;
import com.apple.android.music.playback.format.StorefrontResolver;
import com.apple.android.music.playback.model.MediaItem;
import com.apple.android.music.playback.model.MediaItemGroup;
import com.apple.android.music.playback.model.MediaItemTable;
import com.apple.android.music.playback.model.NetworkUnavailableException;
import com.apple.android.music.playback.model.PlayerMediaItem;
import com.apple.android.music.playback.queue.storage.CatalogStore;
import com.apple.android.music.playback.reporting.PlayActivityEventBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class CatalogPlaybackQueueItemProvider extends BasePlaybackQueueItemProvider {

    /**
     * Rebuilds the provider through the private Parcel constructor, which reads the base fields
     * first and then this class's own.
     */
    public static final Parcelable.Creator<com.apple.android.music.playback.queue.CatalogPlaybackQueueItemProvider> CREATOR =
            new Parcelable.Creator<com.apple.android.music.playback.queue.CatalogPlaybackQueueItemProvider>() {

        @Override
        public com.apple.android.music.playback.queue.CatalogPlaybackQueueItemProvider createFromParcel(Parcel source) {
            return new com.apple.android.music.playback.queue.CatalogPlaybackQueueItemProvider(source);
        }

        @Override
        public com.apple.android.music.playback.queue.CatalogPlaybackQueueItemProvider[] newArray(int size) {
            return new com.apple.android.music.playback.queue.CatalogPlaybackQueueItemProvider[size];
        }
    };

    private static final long serialVersionUID = 1l;

    /**
     * Takes the host from the music.catalog system property when it is set, otherwise the built-in
     * default, and adds the catalog path. openConnection appends the storefront, the type segment
     * and the ids query.
     */
    private static final Uri BASE_URI = Uri.parse(System.getProperty("music.catalog", "https://api.music.apple.com") + "/v1/catalog/");

    /**
     * At most one of cursor and items is non-null. cursor holds rows from the store, and items
     * holds a network result until it is stored. They are volatile because loadItems and
     * resolveItems set them on the executor while readers run on other threads.
     */
    private volatile Cursor cursor;
    private volatile List<MediaItem> items;

    private String[] ids;
    private int containerType;
    private int itemType;

    /**
     * Set from the returned group by a single-id network load, reset to 0 and null by a multi-id
     * load, and restored by readExternal; populateReport reads them.
     */
    private volatile int idType;
    private volatile String playbackId;

    /**
     * Public no-argument constructor required by Externalizable, after which readExternal fills
     * the fields. The base indexes start at -1 and shuffle at 0.
     */
    public CatalogPlaybackQueueItemProvider() {
        itemType = 0;
        containerType = 0;
        idType = 0;
        playbackId = null;
    }

    /**
     * Runs resolveItems on the executor, so the database insert is not done inside loadItems.
     */
    private final class RefreshTask implements Runnable {
        @Override
        public void run() {
            resolveItems();
        }
    }

    /**
     * The implicit base constructor first sets the indexes to -1; the builder's start index and
     * shuffle mode then replace the defaults.
     */
    private CatalogPlaybackQueueItemProvider(com.apple.android.music.playback.queue.CatalogPlaybackQueueItemProvider.Builder builder) {
        this.ids = builder.ids;
        this.containerType = builder.containerType;
        this.itemType = builder.itemType;
        this.shuffleMode = builder.shuffleMode;
        this.startItemIndex = builder.startIndex;
    }

    /**
     * Reads the array length before the array, because readStringArray fills an array of the given
     * size. The order matches writeToParcel.
     */
    private CatalogPlaybackQueueItemProvider(Parcel src) {
        super(src);
        this.ids = new String[src.readInt()];
        src.readStringArray(ids);
        this.containerType = src.readInt();
        this.itemType = src.readInt();
    }

    @Override
    public int getCount() {
        // Locks on this so the swap from list to cursor in resolveItems can't happen between the
        // two checks. With neither source set, the count is 0.
        synchronized (this) {
            if (cursor != null) {
                return cursor.getCount();
            } else if (items != null) {
                return items.size();
            }
        }
        return 0;
    }

    @Override
    public PlayerMediaItem getItemAt(final int position) {
        // The cursor is moved and read under the lock because its position is shared state. An
        // index outside the current source's range, or no source at all, yields null.
        synchronized (this) {
            if (cursor != null && position >= 0 && position < cursor.getCount()) {
                cursor.moveToPosition(position);
                return MediaItemTable.fromCursor(cursor);
            } else if (items != null && position >= 0 && position < items.size()) {
                return items.get(position);
            }
        }
        return null;
    }

    @Override
    public String getPlaybackId() {
        return playbackId;
    }

    @Override
    public int getIdType() {
        return idType;
    }

    /**
     * After the base fields, adds the container id and the subscription store id. For any idType
     * other than 2, a non-null playbackId must be numeric, so "123" becomes 123. The subscription
     * store id must also parse as a long when present.
     */
    @Override
    public void populateReport(PlayActivityEventBuilder builder, int index) {
        super.populateReport(builder, index);
        PlayerMediaItem mediaItem = getItemAt(index);
        if (mediaItem != null) {
            String id = getPlaybackId();
            // id type 2 carries a non-numeric container id
            if (idType != 2) {
                if (id != null) {
                    builder.setContainerId(Long.parseLong(id));
                }
            } else {
                builder.setContainerStringId(id);
            }
            String storeId = mediaItem.getSubscriptionStoreId();
            if (storeId != null) {
                builder.setSubscriptionStoreId(Long.parseLong(storeId));
            }
        }
    }

    /**
     * Closes the cursor but leaves the field set. When releaseCache is true, this provider's
     * stored rows are removed too; if start was never called, queue is null and nothing is
     * cleared.
     */
    @Override
    public void release(final boolean releaseCache) {
        super.release(releaseCache);
        if (cursor != null) {
            cursor.close();
        }
        if (releaseCache && queue != null) {
            final CatalogStore store = new CatalogStore(queue);
            store.clear(this);
        }
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // Must stay in the same order as readExternal. playbackId and idType are written too, as a
        // restored provider whose items are cached doesn't load them again.
        out.writeObject(ids);
        out.writeInt(containerType);
        out.writeInt(itemType);
        out.writeObject(playbackId);
        out.writeInt(idType);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        ids = (String[])in.readObject();
        containerType = in.readInt();
        itemType = in.readInt();
        playbackId = (String) in.readObject();
        idType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The length goes before the array because the Parcel constructor sizes the array from it.
        dest.writeInt(ids.length);
        dest.writeStringArray(ids);
        dest.writeInt(containerType);
        dest.writeInt(itemType);
    }

    /**
     * Runs on the executor. Rows already in the store are used as they are; otherwise the ids are
     * requested over HTTP and the parsed items are held in the list. Message 1 goes out at the end
     * either way, even if no id matched. Any IOException thrown here reaches the listener as a
     * load failure through LoadTask.
     */
    @Override
    protected void loadItems() throws IOException {
        // Null or empty ids fail before any store or network access.
        if (ids == null || ids.length == 0) {
            throw new IOException(new IllegalArgumentException("Subscription item ids cannot be empty"));
        }
        final CatalogStore store = new CatalogStore(queue);
        cursor = store.query(this);
        // An empty cache result means nothing is stored for this provider yet. The cursor is
        // therefore closed and cleared, and getCount falls back to the list.
        if (cursor.getCount() == 0) {
            HttpURLConnection connection = null;
            InputStream input = null;
            cursor.close();
            cursor = null;
            // No request is made when the session reports no network.
            if (!session.isNetworkAvailable()) {
                throw new NetworkUnavailableException("Network is unreachable with current settings");
            }
            String storeFrontId = StorefrontResolver.resolve(session);
            if (storeFrontId == null) {
                throw new IOException(new IllegalStateException("User store front identifier cannot be null"));
            }
            try {
                connection = openConnection(storeFrontId);
                int responseCode = connection.getResponseCode();
                // Any status outside 200–299 fails the load with a bare IOException, and the outer
                // finally still disconnects.
                if (responseCode < 200 || responseCode > 299) {
                    throw new IOException();
                }
                Map<String, MediaItemGroup> songMap = Collections.emptyMap();
                try {
                    input = connection.getInputStream();
                    songMap = ResponseParser.readSongMap(input);
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                        }
                    }
                }
                // With one id, the matching group supplies idType, playbackId and the items; if
                // the response has no group for that id, items stays null and the provider loads
                // empty. With several ids, their groups' items are joined in ids order and missing
                // ids are skipped. For example, ids a, b, c with no group for b yield a's items
                // followed by c's.
                if (ids.length == 1) {
                    MediaItemGroup mediaItemGroup = songMap.get(ids[0]);
                    if (mediaItemGroup != null) {
                        idType = mediaItemGroup.getGroupId();
                        playbackId = mediaItemGroup.getTitle();
                        items = mediaItemGroup.getItems();
                    }
                } else {
                    idType = 0;
                    playbackId = null;
                    items = new ArrayList<MediaItem>(ids.length);
                    for (String id : ids) {
                        MediaItemGroup mediaItemGroup = songMap.get(id);
                        if (mediaItemGroup != null) {
                            items.addAll(mediaItemGroup.getItems());
                        }
                    }
                }
                // Only a non-empty list is handed to RefreshTask for caching.
                if (items != null && !items.isEmpty()) {
                    executor.submit(new RefreshTask());
                }
            } finally {
                closeQuietly(connection);
            }
        }
        handler.sendEmptyMessage(1);
    }

    /*package*/ void resolveItems() {
        // Inserts the list into the store. Only when the insert returns a non-zero result is the
        // list swapped for a fresh cursor, under the same lock that readers take; a zero result
        // keeps serving from the list.
        if (items != null && !items.isEmpty()) {
            final CatalogStore store = new CatalogStore(queue);
            if (store.insert(this, items) != 0) {
                synchronized (this) {
                    cursor = store.query(this);
                    items = null;
                }
            }
        }
    }

    /**
     * Joins the ids with commas, so {"1","2"} becomes "1,2". The type segment is albums for
     * container type 1 and playlists for type 2; for container type 0 it is songs or music-videos
     * for item types 1 and 2. Any other combination adds no type segment. Both timeouts are 10
     * seconds, and the connection is opened before it is returned.
     */
    private HttpURLConnection openConnection(final String storeFrontId) throws IOException {
        StringBuilder idsBuilder = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            idsBuilder.append(id);
            if (i < ids.length - 1) {
                idsBuilder.append(',');
            }
        }
        Uri.Builder uriBuilder = BASE_URI.buildUpon();
        uriBuilder.appendPath(storeFrontId);
        switch (containerType) {
            case 1:
                uriBuilder.appendPath("albums");
                break;
            case 2:
                uriBuilder.appendPath("playlists");
                break;
            case 0:
                switch (itemType) {
                    case 1:
                        uriBuilder.appendPath("songs");
                        break;
                    case 2:
                        uriBuilder.appendPath("music-videos");
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        uriBuilder.appendQueryParameter("ids", idsBuilder.toString());
        URL url = new URL(uriBuilder.build().toString());
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("User-Agent", session.getMetadataUrl());
        connection.addRequestProperty("Authorization", "Bearer " + session.getLicenseUrl());
        connection.connect();
        return connection;
    }

    /**
     * Swallows any error from disconnect so it can't replace an exception already leaving
     * loadItems.
     */
    private void closeQuietly(final HttpURLConnection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.disconnect();
        } catch (Exception exception) {}
    }

    /**
     * items and containers each set the other's type to 0, so whichever of the two is called last
     * decides the request: containers(1, "x") after items(...) fetches albums. An unset start
     * index stays -1 and shuffle mode stays 0.
     */
    public static final class Builder {

        String[] ids;
        int containerType;
        int itemType;

        int startIndex = -1;

        int shuffleMode = 0;

        public com.apple.android.music.playback.queue.CatalogPlaybackQueueItemProvider.Builder items(int type, String ... itemIds) {
            this.containerType = 0;
            this.itemType = type;
            this.ids = itemIds;
            return this;
        }

        public com.apple.android.music.playback.queue.CatalogPlaybackQueueItemProvider.Builder containers(int type, String ... containerIds) {
            this.containerType = type;
            this.itemType = 0;
            this.ids = containerIds;
            return this;
        }

        public com.apple.android.music.playback.queue.CatalogPlaybackQueueItemProvider.Builder startItemIndex(int value) {
            startIndex = value;
            return this;
        }

        public com.apple.android.music.playback.queue.CatalogPlaybackQueueItemProvider.Builder shuffleMode(int mode) {
            shuffleMode = mode;
            return this;
        }

        /**
         * Uses the fields as they stand; without a prior items or containers call, ids is null and
         * loadItems fails.
         */
        public PlaybackQueueItemProvider build() {
            return new com.apple.android.music.playback.queue.CatalogPlaybackQueueItemProvider(this);
        }
    }
}
