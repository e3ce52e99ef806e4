/*
 * Maintains a playback queue as an ordered list of 64-bit queue ids, each packing a provider id in
 * the high 32 bits and that provider's item index in the low 32 bits, resolved on demand into
 * cached PlayerQueueItem wrappers. Reads run under the instance lock, while edits are posted as
 * messages to one handleMessage callback shared by a worker handler, a handler on the ui looper
 * and a notification handler on the command looper. Providers are started by enqueueProvider,
 * report through onLoaded or onLoadFailed, and are spliced in by insertProviderItems according to
 * an operation code. Changes post save messages that PlaybackQueueStorage handles, and restore()
 * waits until restored providers finish.
 */
package com.apple.android.music.playback.queue;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.LongSparseArray;
import android.util.LruCache;
import android.util.Pair;
import android.util.SparseArray;

import com.apple.android.music.playback.core.PlayerEnvironment;
import com.apple.android.music.playback.core.cache.AssetCache;
import com.apple.android.music.playback.tracks.MetadataDispatcher;
import com.apple.android.music.playback.tracks.TrackMetadata;
import com.apple.android.music.playback.format.LongList;
import com.apple.android.music.playback.format.MessageLongs;
import com.apple.android.music.playback.format.UriUtils;
import com.apple.android.music.playback.model.EmptyQueueException;
import com.apple.android.music.playback.model.NetworkUnavailableException;
import com.apple.android.music.playback.model.PendingProviderRequest;
import com.apple.android.music.playback.model.PlayerMediaItem;
import com.apple.android.music.playback.model.PlayerQueueItem;
import com.apple.android.music.playback.queue.db.QueueDatabaseHelper;
import com.apple.android.music.playback.reporting.PlayActivityEventBuilder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @hide
 */
public final class PlaybackQueueManager implements Handler.Callback, PlayerEnvironment.EnvironmentListener, MetadataDispatcher.TrackListener, PlaybackQueueItemProvider.ProviderListener, PlaybackQueue, ThreadFactory {

    /** work handler task ids **/
    private static final int REMOVE_ITEM             = 2;
    private static final int MOVE_ITEM               = 3;
    private static final int SET_REPEAT_MODE         = 4;
    private static final int SET_SHUFFLE_MODE        = 5;
    private static final int MODIFY_PROVIDER         = 6;
    private static final int APPEND_PROVIDER         = 7;
    private static final int REFRESH_CURRENT_INDEX   = 8;
    private static final int LOAD_QUEUE              = 9;
    private static final int SAVE_QUEUE              = 10;
    private static final int STOP_SAVING             = 11;
    private static final int METADATA_CHUNK_UPDATE   = 12;
    /**
     * These two also go to the worker. All ids in the three groups are dispatched by the same
     * handleMessage switch, whichever handler receives them, so each value must differ from every
     * other one.
     */
    private static final int RESET_PROVIDER_ID       = 22;
    private static final int ENQUEUE_PROVIDER        = 23;

    /** ui handler task ids **/
    private static final int LOAD_PROVIDER           = 1;

    /** notification task ids **/
    private static final int NOTIFY_QUEUE_LOADED     = 13;
    private static final int NOTIFY_QUEUE_UPDATED    = 18;
    private static final int NOTIFY_PLAYBACK_INDEX   = 14;
    private static final int NOTIFY_ITEMS_MOVED      = 15;
    private static final int NOTIFY_ITEM_REMOVED     = 16;
    private static final int NOTIFY_INDEX_ADVANCED   = 17;
    private static final int NOTIFY_PROVIDER_FAILED  = 20;
    private static final int NOTIFY_QUEUE_ERROR      = 21;
    private static final int NOTIFY_ITEM_PLAYED      = 19;

    /**
     * Initial capacity of providerRemap. It grows by one entry for each operation-7 insertion that
     * does not overwrite an existing mapping.
     */
    private static final int MAX_CACHED_BUNDLES      = 4;

    /**
     * LruCache counts each entry as size 1 unless sizeOf is overridden, so both itemCache and the
     * cache built during a shuffle hold at most 256 wrappers.
     */
    private static final int MAX_CACHED_ITEMS        = 256;  // size of LRU caches
    /**
     * Also serves as the distance from the playing index within which an insertion or append
     * clears cachedItems.
     */
    private static final int MAX_ITEMS               = 100;  // maximum number of items in the visible item list

    /**
     * A copy-on-write set lets listeners be added or removed from any thread while the
     * notification handler iterates it; adding the same listener twice has no effect.
     */
    private final Set<PlaybackQueueListener> listeners;
    private final PlayerEnvironment playerEnvironment;
    /**
     * May be null; checkAssetAvailable then skips the cache check.
     */
    private final AssetCache assetValidator;
    private final QueueDatabaseHelper dbHelper;

    private final HandlerThread handlerThread;
    /**
     * Closed by restore() and opened when restored providers finish, when there are none to load,
     * or when resetQueue runs.
     */
    private final ConditionVariable loadedCondition;
    private final Handler workerHandler;
    private final ExecutorService executor;
    private final Handler uiHandler;
    private final Handler notificationHandler;
    /**
     * Created with this manager and driven from the worker thread by the LOAD_QUEUE, SAVE_QUEUE
     * and STOP_SAVING messages.
     */
    private final PlaybackQueueStorage queueLoader;

    /**
     * Source of provider ids. The value -1 marks that the provider database has not yet been reset
     * or loaded.
     */
    private final AtomicInteger providerIdCounter;

    /**
     * Queue order as packed ids. Every id names a provider that should be present in providers.
     */
    private LongList itemOrder;
    private SparseArray<PlaybackQueueItemProvider> providers;
    private LruCache<Long, PlayerQueueItem> itemCache;
    /**
     * Up to MAX_ITEMS playable items after the playing one. Null means stale; getAllItems rebuilds
     * it on demand.
     */
    private List<PlayerQueueItem> cachedItems;
    /**
     * The provider whose settings drive repeat, shuffle and editability. It is null after a reset.
     */
    private PlaybackQueueItemProvider currentProvider;
    /**
     * Queue position of the playing item, or -1 when none.
     */
    private int currentIndex;
    private int repeatMode;
    private int shuffleMode;

    // providers waiting to be loaded, with their queue operation
    private SparseArray<Pair<PlaybackQueueItemProvider, Integer>> pendingProviders;
    // providers that are still loading
    private List<PlaybackQueueItemProvider> loadingProviders;
    /**
     * Maps the queue id that was playing when an operation-7 provider arrived to the first queue
     * id of that provider. indexOfPlaybackId consults it.
     */
    private LongSparseArray<Long> providerRemap;

    /**
     * Starts the worker thread and wires three handlers to this callback, then creates empty queue
     * state. The uiHandler and commandHandler arguments only supply loopers.
     */
    public PlaybackQueueManager(PlayerEnvironment playerEnvironment,
                                AssetCache assetValidator,
                                Handler uiHandler,
                                Handler commandHandler) {
        this.playerEnvironment = playerEnvironment;
        this.playerEnvironment.addListener(this);

        this.assetValidator = assetValidator;
        this.dbHelper = new QueueDatabaseHelper(playerEnvironment);

        // Background-priority thread for workerHandler. Messages posted there run one at a time in
        // posting order, which serializes worker-side edits.
        this.handlerThread = new HandlerThread("PlaybackQueueManager:Handler", Process.THREAD_PRIORITY_BACKGROUND);
        this.handlerThread.start();
        this.workerHandler = new Handler(handlerThread.getLooper(), this);
        // Threads come from newThread below; providers receive this executor in start().
        this.executor = Executors.newCachedThreadPool(this);
        // A new Handler on the given looper with this as callback, so ui and notification messages
        // reach handleMessage rather than any callback of the supplied handlers.
        this.uiHandler = new Handler(uiHandler.getLooper(), this);
        this.notificationHandler = new Handler(commandHandler.getLooper(), this);
        this.listeners = new CopyOnWriteArraySet<>();

        this.providerIdCounter = new AtomicInteger(-1);
        this.loadedCondition = new ConditionVariable();
        this.itemOrder = new LongList();
        this.providers = new SparseArray<>();
        this.itemCache = new LruCache<>(MAX_CACHED_ITEMS);
        // A non-null empty list, so getAllItems returns nothing until some change sets it to null
        // and forces a rebuild.
        this.cachedItems = Collections.emptyList();
        this.currentIndex = -1;
        this.repeatMode = 0;
        this.shuffleMode = 0;
        this.queueLoader = new PlaybackQueueStorage(playerEnvironment, this);
        this.pendingProviders = new SparseArray<>();
        this.loadingProviders = new ArrayList<>();
        this.providerRemap = new LongSparseArray<>(MAX_CACHED_BUNDLES);
    }

    /**
     * The provider id counter starts at -1 until a reset or load sets it, so the first enqueue
     * queues a database reset ahead of the provider. The counter leaves -1 here, so providers
     * inserted before that reset runs don't queue another one behind the first id.
     */
    @Override
    public void insertProvider(PlaybackQueueItemProvider provider, int op) {
        if (providerIdCounter.compareAndSet(-1, 0)) {
            workerHandler.obtainMessage(RESET_PROVIDER_ID).sendToTarget();
        }
        // arg1 carries the operation code. Because the worker handles messages in order, a
        // RESET_PROVIDER_ID posted just above always runs before this enqueue.
        workerHandler.obtainMessage(ENQUEUE_PROVIDER, op, 0, provider).sendToTarget();
    }

    @Override
    public void removeByQueueId(long queueId) {
        Message msg = workerHandler.obtainMessage(REMOVE_ITEM);
        // A queue id is 64 bits and does not fit arg1 or arg2, so MessageLongs stores it on the
        // message.
        MessageLongs.putLong(msg, queueId);
        msg.sendToTarget();
    }

    @Override
    public void moveByQueueId(long fromQueueId, long toQueueId, int offset) {
        Message msg = workerHandler.obtainMessage(MOVE_ITEM);
        MessageLongs.putLong(msg, fromQueueId);
        // The target id and the offset travel in obj; handleMessage unpacks both before calling
        // moveItemInternal.
        msg.obj = Pair.create(toQueueId, offset);
        msg.sendToTarget();
    }

    @Override
    public void seekTo(int index) {
        synchronized (this) {
            // A seek to the same index or out of range does nothing. A change clears cachedItems
            // because the visible list is built from the items after the playing one.
            if (currentIndex != index && index >= 0 && index < itemOrder.size()) {
                currentIndex = index;
                cachedItems = null;
                // Removing any pending SAVE_QUEUE first leaves exactly one save queued, however
                // many seeks arrive before the worker runs.
                workerHandler.removeMessages(SAVE_QUEUE);
                workerHandler.obtainMessage(SAVE_QUEUE).sendToTarget();
            }
        }
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        // Every request is queued. setRepeatModeInternal later drops requests that match the
        // current mode or are not allowed.
        workerHandler.obtainMessage(SET_REPEAT_MODE, repeatMode, 0).sendToTarget();
    }

    @Override
    public void setShuffleMode(int shuffleMode) {
        // While a shuffle request is still pending, later ones are dropped, so the first of a
        // burst wins rather than the last.
        if (!workerHandler.hasMessages(SET_SHUFFLE_MODE)) {
            workerHandler.obtainMessage(SET_SHUFFLE_MODE, shuffleMode, 0).sendToTarget();
        }
    }

    @Override
    public void moveItem(int fromIndex, int toIndex) {
        workerHandler.obtainMessage(MODIFY_PROVIDER, fromIndex, toIndex).sendToTarget();
    }

    @Override
    public void populateReport(PlayActivityEventBuilder playEvent, int queueIndex) {
        synchronized (this) {
            if (queueIndex >= 0 && queueIndex < itemOrder.size()) {
                // The uid splits into the provider id and that provider's own item index.
                // Reporting is delegated to the provider, and nothing happens if the provider is
                // not registered.
                long uid = itemOrder.get(queueIndex);
                int providerId = getProviderIdOf(uid);
                int itemIndex = getItemIndexOf(uid);
                PlaybackQueueItemProvider provider = providers.get(providerId);
                if (provider != null) {
                    provider.populateReport(playEvent, itemIndex);
                }
            }
        }
    }

    @Override
    public int getPlayingIndex() {
        synchronized (this) {
            return currentIndex;
        }
    }

    @Override
    public int getFirstPlayableIndex() {
        synchronized (this) {
            // clampIndex scans forward from 0 for a playable item. With an empty queue the
            // position is -1, isPlayableAt fails, and the zero-size loop returns -1 at once.
            return clampIndex(0, itemOrder.size());
        }
    }

    @Override
    public int getItemCount() {
        synchronized (this) {
            return itemOrder.size();
        }
    }

    @Override
    public PlayerQueueItem getQueueItem(int queueIndex) {
        synchronized (this) {
            return resolveItem(queueIndex, itemOrder, providers, itemCache);
        }
    }

    /**
     * Takes the order, provider map and cache as arguments so setShuffleModeInternal can resolve
     * items against freshly built structures before they replace the fields. A cache hit returns
     * directly; a miss asks the provider and caches a new wrapper.
     */
    public PlayerQueueItem resolveItem(int queueIndex,
                                       LongList itemOrder,
                                       SparseArray<PlaybackQueueItemProvider> providers,
                                       LruCache<Long, PlayerQueueItem> itemCache) {
        if (queueIndex >= 0 && queueIndex < itemOrder.size()) {
            long queueId = itemOrder.get(queueIndex);
            PlayerQueueItem queueItem = itemCache.get(queueId);
            if (queueItem != null) {
                return queueItem;
            }
            int providerId = getProviderIdOf(queueId);
            int itemIndex = getItemIndexOf(queueId);
            PlaybackQueueItemProvider provider = providers.get(providerId);
            // Every id in order must name a provider present in the given map, because the lookup
            // result is used directly.
            PlayerMediaItem item = provider.getItemAt(itemIndex);
            // A null item is not cached, so the provider is asked again on the next call.
            if (item == null) {
                return null;
            }
            queueItem = new SimplePlayerQueueItem(item, queueId);
            itemCache.put(queueId, queueItem);
            return queueItem;
        }
        return null;
    }

    @Override
    public long getQueueIdAt(int queueIndex) {
        synchronized (this) {
            if (queueIndex >= 0 && queueIndex < itemOrder.size()) {
                return itemOrder.get(queueIndex);
            }
            // -1L marks an index outside the queue.
            return -1L;
        }
    }

    @Override
    public String getStoreIdAt(int queueIndex) {
        synchronized (this) {
            if (queueIndex >= 0 && queueIndex < itemOrder.size()) {
                long queueId = itemOrder.get(queueIndex);
                int providerId = getProviderIdOf(queueId);
                PlaybackQueueItemProvider provider = providers.get(providerId);
                // The value comes from the provider as a whole, so every item of one provider
                // yields the same id.
                return provider != null ? provider.getPlaybackId() : null;
            }
        }
        return null;
    }

    @Override
    public int getContainerTypeAt(int queueIndex) {
        synchronized (this) {
            if (queueIndex >= 0 && queueIndex < itemOrder.size()) {
                long queueId = itemOrder.get(queueIndex);
                int providerId = getProviderIdOf(queueId);
                PlaybackQueueItemProvider provider = providers.get(providerId);
                if (provider != null) {
                    // Returns 0 both for an index outside the queue and for an unregistered
                    // provider.
                    return provider.getIdType();
                }
                return 0;
            }
        }
        return 0;
    }

    @Override
    public int getItemIndexAt(int queueIndex) {
        synchronized (this) {
            if (queueIndex >= 0 && queueIndex < itemOrder.size()) {
                long queueId = itemOrder.get(queueIndex);
                // Returns the provider's item index from the low 32 bits, not a queue position.
                return getItemIndexOf(queueId);
            }
        }
        return -1;
    }

    @Override
    public List<PlayerQueueItem> getAllItems() {
        synchronized (this) {
            // make sure items are built
            if (cachedItems == null) {
                // The same list object goes to every caller until some change clears cachedItems.
                rebuildItems();
            }
            return cachedItems;
        }
    }

    @Override
    public int indexOfQueueId(long queueId) {
        synchronized (this) {
            return itemOrder.indexOf(queueId);
        }
    }

    @Override
    public int indexOfPlaybackId(long id) {
        synchronized (this) {
            // A remapped id stands for the first item of a provider inserted with operation 7. For
            // example, if id A was playing when provider 4 arrived, indexOfPlaybackId(A) returns
            // the position of packId(4, 0).
            Long remappedId = providerRemap.get(id);
            if (remappedId != null) {
                return indexOfQueueId(remappedId);
            }
            return indexOfQueueId(id);
        }
    }

    @Override
    public int getRepeatMode() {
        synchronized (this) {
            // A loopable current provider forces repeat off whatever the stored mode is;
            // setRepeatModeInternal also refuses changes in that case.
            if (currentProvider != null && currentProvider.isLoopable()) {
                return 0;
            }
            return repeatMode;
        }
    }

    @Override
    public int getShuffleMode() {
        synchronized (this) {
            if (currentProvider != null && currentProvider.isLoopable()) {
                return 0;
            }
            // The provider's own non-zero shuffle mode overrides the stored one only while the
            // playing item belongs to the current provider.
            if (isCurrentProviderActive() && currentProvider.getShuffleMode() != 0) {
                return currentProvider.getShuffleMode();
            }
            return shuffleMode;
        }
    }

    @Override
    public int getNextPlayableIndex(int queueIndex) {
        // Uses the effective repeat mode from getRepeatMode, so with a loopable current provider
        // the search runs in mode 0 and never wraps.
        return getNextIndexLocked(queueIndex, getRepeatMode());
    }

    @Override
    public int getPreviousPlayableIndex(int queueIndex) {
        return findPreviousPlayable(queueIndex, getRepeatMode());
    }

    /**
     * Out-of-range positions clamp to the ends when the mode is 0, and wrap modulo the count
     * otherwise. For example, -1 with a count of 5 wraps to 4. A count of 0 clamps as with mode 0.
     */
    @Override
    public int getPositionAt(int queueIndex) {
        synchronized (this) {
            int count = itemOrder.size();
            if (queueIndex < 0) {
                return getRepeatMode() == 0 || count == 0 ? 0 : (queueIndex + count) % count;
            }
            if (queueIndex >= count) {
                // With a count of 5, index 7 gives 4 in mode 0 and 2 otherwise. With a count of 0
                // this branch returns -1, while a negative index returns 0.
                return getRepeatMode() == 0 || count == 0 ? count - 1 : queueIndex % count;
            }
            return queueIndex;
        }
    }

    @Override
    public int getGroupIndex(int queueIndex) {
        synchronized (this) {
            // In repeat mode 1 an index is its own group. Otherwise the group index is the next
            // playable position, or -1 when none is found.
            if (getRepeatMode() == 1) {
                return queueIndex;
            } else {
                return getNextPlayableIndex(queueIndex);
            }
        }
    }

    @Override
    public boolean isPlayableAt(int queueIndex) {
        synchronized (this) {
            // getQueueItem may resolve and cache the item as a side effect. The lock is reentrant,
            // so calls from inside other synchronized methods do not block.
            return queueIndex >= 0 && queueIndex < itemOrder.size() && isPlayable(getQueueItem(queueIndex));
        }
    }

    @Override
    public boolean canSetRepeatMode() {
        // True only while the playing item belongs to a non-loopable current provider; the same
        // rule applies to shuffle below.
        return isCurrentProviderActive() && !currentProvider.isLoopable();
    }

    @Override
    public boolean canSetShuffleMode() {
        return isCurrentProviderActive() && !currentProvider.isLoopable();
    }

    @Override
    public boolean isIndexValid(int index) {
        // The argument is a queue operation code, as insertProviderItems passes it. Codes 1, 5 and
        // 6 are always accepted, and any code is accepted when there is no current provider.
        if (index != 1 && index != 5 && index != 6) {
            if (currentProvider == null) return true;

            if (!currentProvider.isIndexAllowed(index)) {
                return false;
            }

            // Operation 2 is refused once the current provider holds more than 50 items. For
            // example, 51 items rejects it and 50 accepts it.
            if (index == 2 && currentProvider.getCount() > 50) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEditable() {
        // Removals and moves check this, so they are ignored with no current provider or with a
        // loopable one.
        return currentProvider == null ? false : !(currentProvider.isLoopable());
    }

    @Override
    public void addListener(PlaybackQueueListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(PlaybackQueueListener listener) {
        listeners.remove(listener);
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return dbHelper.getWritableDatabase();
    }

    @Override
    public void restore() {
        // Closing first means the wait below lasts until this load opens the condition, not an
        // earlier one.
        loadedCondition.close();
        workerHandler.obtainMessage(LOAD_QUEUE).sendToTarget();
        // Waits at most 2000 ms; on timeout it returns with loading still under way. Called on the
        // worker thread, it would hold up LOAD_QUEUE for the full wait.
        loadedCondition.block(2000L);
    }

    @Override
    public void releaseQueue() {
        // remove all callbacks and messages
        workerHandler.removeCallbacksAndMessages(null);
        // Together with the worker line above, this drops every pending message, including save
        // requests that have not run yet.
        notificationHandler.removeCallbacksAndMessages(null);
        uiHandler.removeCallbacksAndMessages(null);
        // stop the thread
        handlerThread.quitSafely();
        synchronized (this) {
            for (int i = 0, size = providers.size(); i < size; ++i) {
                PlaybackQueueItemProvider provider = providers.valueAt(i);
                // Each provider is released inside the lock and before the database closes.
                provider.release(false);
            }
        }
        // close database
        dbHelper.close();
        // unregister from environment
        playerEnvironment.removeListener(this);
    }

    @Override
    public void onLoaded(PlaybackQueueItemProvider provider) {
        synchronized (this) {
            // The provider's getCurrentIndex value is its provider id, the same key
            // enqueueProvider used.
            Pair<PlaybackQueueItemProvider, Integer> data = pendingProviders.get(provider.getCurrentIndex());
            if (data != null) {
                // handoff to ui thread
                int providerId = provider.getCurrentIndex();
                // Removing the entry before the handoff means a later onLoaded for the same
                // provider, not being restored, falls to the release branch.
                pendingProviders.remove(providerId);
                // arg1 carries the queued operation; insertProviderItems then runs on the ui
                // looper.
                uiHandler.obtainMessage(LOAD_PROVIDER, data.second, 0, data.first).sendToTarget();
            } else {
                // Providers started by loadProviders are tracked in loadingProviders rather than
                // pendingProviders.
                if (loadingProviders.contains(provider)) {
                    loadingProviders.remove(provider);
                    // These notifications and loadedCondition.open fire only once, when the last
                    // restored provider finishes. This unblocks restore().
                    if (loadingProviders.isEmpty()) {
                        cachedItems = null;
                        notificationHandler.obtainMessage(NOTIFY_QUEUE_LOADED, 1, 0).sendToTarget();
                        notificationHandler.obtainMessage(NOTIFY_INDEX_ADVANCED, getShuffleMode(), 0).sendToTarget();
                        notificationHandler.obtainMessage(NOTIFY_ITEM_REMOVED, getRepeatMode(), 0).sendToTarget();
                        loadedCondition.open();
                    }
                } else {
                    // A provider that is neither pending nor being restored is released as soon as
                    // it loads. An example is one dropped when an operation-1 enqueue cleared
                    // pendingProviders.
                    provider.release(true);
                }
            }
        }
    }

    @Override
    public void onLoadFailed(PlaybackQueueItemProvider provider, IOException error) {
        String.format("onProviderError: %s", provider);
        synchronized (this) {
            int id = provider.getCurrentIndex();
            // Dropping the pending entry keeps a later onLoaded for this provider from reaching
            // insertProviderItems.
            pendingProviders.remove(id);
            if (loadingProviders.contains(provider)) {
                loadingProviders.remove(provider);
                // A failure counts toward completion just like a success, so restore() does not
                // wait for a provider that will not load.
                if (loadingProviders.isEmpty()) {
                    cachedItems = null;
                    notificationHandler.obtainMessage(NOTIFY_QUEUE_LOADED, 1, 0).sendToTarget();
                    notificationHandler.obtainMessage(NOTIFY_INDEX_ADVANCED, getShuffleMode(), 0).sendToTarget();
                    notificationHandler.obtainMessage(NOTIFY_ITEM_REMOVED, getRepeatMode(), 0).sendToTarget();
                    loadedCondition.open();
                }
            }
        }
        // Every failed provider is released and reported, whether it was pending, restoring or
        // neither.
        provider.release(true);
        notificationHandler.obtainMessage(NOTIFY_PROVIDER_FAILED, Pair.create(provider, error)).sendToTarget();
    }

    @Override
    public void onRefreshed(PlaybackQueueItemProvider provider) {
        // Only the current loopable provider grows the queue. The append is posted to uiHandler,
        // so it runs on the ui looper.
        if (provider.isLoopable() && provider == currentProvider) {
            uiHandler.obtainMessage(APPEND_PROVIDER, provider).sendToTarget();
        }
    }

    @Override
    public void onItemChanged(PlaybackQueueItemProvider provider, int itemIndex) {
        synchronized (this) {
            // Rebuilds the queue id from the provider id and item index; changes to items not in
            // the order are ignored.
            long queueId = packId(provider.getCurrentIndex(), itemIndex);
            int queueIndex = itemOrder.indexOf(queueId);
            if (queueIndex != -1) {
                PlayerMediaItem item = provider.getItemAt(itemIndex);
                if (item != null) {
                    // update existing
                    PlayerQueueItem queueItem = new SimplePlayerQueueItem(item, queueId);
                    // The new wrapper replaces any cached one, so later lookups see the changed
                    // item; a null item keeps the old entry.
                    itemCache.put(queueId, queueItem);
                    notificationHandler.obtainMessage(NOTIFY_ITEM_PLAYED, queueItem).sendToTarget();
                }
            }
        }
    }

    @Override
    public void onTracksChanged(List<TrackMetadata> metadata) {
        synchronized (this) {
            // With no playing item there is no provider or item index to attach the metadata to.
            if (currentIndex == -1) return;
            // get provider and item index
            long uid = itemOrder.get(currentIndex);
            int providerId = getProviderIdOf(uid);
            int itemIndex = getItemIndexOf(uid);
            // handoff to worker
            workerHandler.obtainMessage(METADATA_CHUNK_UPDATE, providerId, itemIndex, metadata).sendToTarget();
        }
    }

    @Override
    public void onConnected() {
        // Re-runs clampIndex on the worker, so the playing index again points at an item
        // isPlayable accepts, and the visible list is rebuilt.
        workerHandler.obtainMessage(REFRESH_CURRENT_INDEX).sendToTarget();
    }

    @Override
    public void onDisconnected() {
        // do nothing
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The thread a case runs on depends on the handler its message was posted to. Edit ids go
        // to the worker, LOAD_PROVIDER and APPEND_PROVIDER to the ui looper, and the notification
        // ids to the command looper.
        switch (msg.what) {
            case ENQUEUE_PROVIDER: {
                enqueueProvider((PlaybackQueueItemProvider)msg.obj, msg.arg1);
                return true;
            }
            case RESET_PROVIDER_ID: {
                // Clears the provider database and restarts ids at 0, so the next nextProviderId
                // call returns 1.
                dbHelper.reset();
                providerIdCounter.set(0);
                return true;
            }
            case LOAD_PROVIDER: {
                // Runs on the ui looper because onLoaded posts LOAD_PROVIDER to uiHandler; arg1 is
                // the operation code.
                insertProviderItems((PlaybackQueueItemProvider) msg.obj, msg.arg1);
                return true;
            }
            case REMOVE_ITEM: {
                removeItemInternal(MessageLongs.getLong(msg));
                return true;
            }
            case MOVE_ITEM: {
                @SuppressWarnings("unchecked")
                Pair<Long, Integer> range = (Pair<Long, Integer>)msg.obj;
                // The source id was stored with MessageLongs, and the target id and offset in the
                // Pair.
                long fromQueueId = MessageLongs.getLong(msg);
                long toQueueId = range.first;
                int move = range.second;
                moveItemInternal(fromQueueId, toQueueId, move);
                return true;
            }
            case SET_REPEAT_MODE: {
                // request to set repeat mode
                setRepeatModeInternal(msg.arg1);
                return true;
            }
            case SET_SHUFFLE_MODE: {
                // request to set shuffle mode
                setShuffleModeInternal(msg.arg1);
                return true;
            }
            case MODIFY_PROVIDER: {
                // request to modify provider
                updateProviderAt(msg.arg1, msg.arg2);
                return true;
            }
            // Posted to uiHandler by onRefreshed, so appending runs on the ui looper like
            // LOAD_PROVIDER.
            case APPEND_PROVIDER: {
                // request to append provider items
                appendProvider((PlaybackQueueItemProvider)msg.obj);
                return true;
            }
            case REFRESH_CURRENT_INDEX: {
                // request to refresh the current index
                refreshCurrentIndex();
                return true;
            }
            case LOAD_QUEUE: {
                // Delegates to PlaybackQueueStorage.restore on the worker while restore() waits on
                // loadedCondition.
                startLoading();
                return true;
            }
            case SAVE_QUEUE: {
                // SAVE_QUEUE maps to queueLoader.saveProperties and STOP_SAVING to
                // queueLoader.saveItems. Both run under the lock, which every shown writer of the
                // queue fields also takes, so those fields cannot change midway.
                pauseLoading();
                return true;
            }
            case STOP_SAVING: {
                resumeLoading();
                return true;
            }
            case METADATA_CHUNK_UPDATE: {
                applyChunkUpdate(msg.arg1, msg.arg2, (List<TrackMetadata>) msg.obj);
                return true;
            }
            case NOTIFY_QUEUE_LOADED: {
                for (PlaybackQueueListener listener : listeners) {
                    // arg1 is the operation code, or 1 once a restore finishes.
                    listener.onItemAdded(this, msg.arg1);
                }
                return true;
            }
            case NOTIFY_ITEM_REMOVED: {
                for (PlaybackQueueListener listener : listeners) {
                    // arg1 carries the effective repeat mode posted by the senders.
                    listener.onItemRemoved(this, msg.arg1);
                }
                return true;
            }
            case NOTIFY_QUEUE_UPDATED: {
                for (PlaybackQueueListener listener : listeners) {
                    listener.onQueueUpdated(this);
                }
                return true;
            }
            case NOTIFY_PLAYBACK_INDEX: {
                for (PlaybackQueueListener listener : listeners) {
                    // arg1 is the operation code from insertProviderItems, or 0 after removals,
                    // moves, appends, shuffles and refreshes.
                    listener.onPlaybackIndexChanged(this, msg.arg1);
                }
                return true;
            }
            case NOTIFY_INDEX_ADVANCED: {
                for (PlaybackQueueListener listener : listeners) {
                    // arg1 carries the effective shuffle mode.
                    listener.onIndexAdvanced(this, msg.arg1);
                }
                return true;
            }
            case NOTIFY_ITEMS_MOVED: {
                // obj holds the first item's type, arg1 the caller's operation code and arg2 the
                // provider's id type, as insertProviderItems packs them.
                int itemType = (Integer)msg.obj;
                int operation = msg.arg1;
                int idType = msg.arg2;
                for (PlaybackQueueListener listener : listeners) {
                    listener.onRangeMoved(this, itemType, operation, idType);
                }
                return true;
            }
            case NOTIFY_ITEM_PLAYED: {
                // Sent by onItemChanged with the rebuilt wrapper.
                PlayerQueueItem queueItem = (PlayerQueueItem)msg.obj;
                for (PlaybackQueueListener listener : listeners) {
                    listener.onItemPlayed(this, queueItem);
                }
                return true;
            }
            case NOTIFY_PROVIDER_FAILED: {
                @SuppressWarnings("unchecked")
                Pair<PlaybackQueueItemProvider, Exception> data = (Pair<PlaybackQueueItemProvider, Exception>) msg.obj;
                // obj pairs the released provider with its error. onLoadFailed sends an
                // IOException; insertProviderItems sends an EmptyQueueException or a
                // NetworkUnavailableException.
                PlaybackQueueItemProvider provider = data.first;
                Exception error = data.second;
                for (PlaybackQueueListener listener : listeners) {
                    listener.onProviderFailed(this, provider, error);
                }
                return true;
            }
            case NOTIFY_QUEUE_ERROR: {
                // Carries an EmptyQueueException, or a PendingProviderRequest when a queue
                // replacement was refused.
                Exception error = (Exception)msg.obj;
                for (PlaybackQueueListener listener : listeners) {
                    listener.onError(this, error);
                }
                return true;
            }
        }
        // Unknown ids return false, so the Handler falls back to its own handleMessage.
        return false;
    }

    @Override
    public Thread newThread(Runnable r) {
        // Every executor thread gets the same name, which separates them from the handler thread.
        return new Thread(r, "PlaybackQueueManager:Executor");
    }

    void restoreState(ObjectInputStream in) throws IOException {
        // Reads the three ints in the order saveState writes them: index, repeat mode, then
        // shuffle mode.
        int index = in.readInt();
        int repeat = in.readInt();
        int shuffle = in.readInt();
        synchronized (this) {
            currentIndex = index;
            repeatMode = repeat;
            shuffleMode = shuffle;
        }
    }

    void restoreQueue(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The layout mirrors saveQueue: id count, ids, provider count, serialized providers,
        // current provider id, then the id counter.
        int order_size = in.readInt();
        LongList order = new LongList(order_size);
        for (int i = 0; i < order_size; ++i) {
            order.add(in.readLong());
        }

        int provider_size = in.readInt();
        SparseArray<PlaybackQueueItemProvider> provider_map = new SparseArray<>(provider_size);
        for (int i = 0; i < provider_size; ++i) {
            // Each provider is keyed by its getCurrentIndex value, the same id packed into its
            // queue ids.
            PlaybackQueueItemProvider provider = (PlaybackQueueItemProvider) in.readObject();
            int index = provider.getCurrentIndex();
            provider_map.put(provider.getCurrentIndex(), provider);
        }

        int currentProvider = in.readInt();
        int counter = in.readInt();
        // The stream is read without the lock and only the swap happens under it, so readers never
        // see a half-restored queue.
        synchronized (this) {
            itemOrder = order;
            providers = provider_map;
            // A stored id with no matching provider leaves currentProvider null.
            this.currentProvider = provider_map.get(currentProvider);
            providerIdCounter.set(counter);
            if (cachedItems != null) {
                cachedItems.size();
            }
        }
    }

    void saveState(ObjectOutputStream out) throws IOException {
        synchronized (this) {
            // Write order must match restoreState: index, repeat mode, shuffle mode.
            out.writeInt(currentIndex);
            out.writeInt(repeatMode);
            out.writeInt(shuffleMode);
        }
    }

    void saveQueue(ObjectOutputStream out) throws IOException {
        synchronized (this) {
            // Writes the id count followed by each id, then the provider count and each provider,
            // matching restoreQueue.
            int order_size = itemOrder.size();
            out.writeInt(order_size);
            for (int i = 0; i < order_size; ++i) {
                out.writeLong(itemOrder.get(i));
            }
            int provider_size = providers.size();
            out.writeInt(provider_size);
            for (int i = 0; i < provider_size; ++i) {
                PlaybackQueueItemProvider provider = providers.valueAt(i);
                out.writeObject(provider);
            }
            // currentProvider must be non-null here, because its id is written unconditionally.
            out.writeInt(currentProvider.getCurrentIndex());
            out.writeInt(providerIdCounter.get());
        }
    }

    /****
     * Private section
     ****/

    void loadProviders() {
        // Starts every restored provider and tracks it in loadingProviders. onLoaded and
        // onLoadFailed remove entries, and the last removal opens loadedCondition.
        synchronized (this) {
            // Moving off -1 keeps insertProvider's compareAndSet(-1, 0) from resetting the
            // database after a restore.
            if (providerIdCounter.get() < 0) {
                // requires id generator to be reset
                providerIdCounter.set(0);
            }
            // load providers
            for (int i = 0, s = providers.size(); i < s; ++i) {
                PlaybackQueueItemProvider provider = providers.valueAt(i);
                int id = provider.getCurrentIndex();
                loadingProviders.add(provider);
                provider.start(this, playerEnvironment, executor, workerHandler, this);
            }
            // if no providers to load, mark as done
            if (providers.size() == 0) {
                // Nothing will call onLoaded, so restore() is released here.
                loadedCondition.open();
            }
        }
    }

    /**
     * This discards the in-memory queue and the stored provider_media_item rows, then releases
     * anyone waiting in restore().
     */
    void resetQueue(Exception error) {
        // resets everything
        synchronized (this) {
            for (int i = 0, size = providers.size(); i < size; ++i) {
                // Providers are released before their map is replaced, so none stays started
                // without being tracked.
                providers.valueAt(i).release(true);
            }
            itemOrder = new LongList();
            providers = new SparseArray<>();
            cachedItems = null;
            currentProvider = null;
            providerIdCounter.set(0);
            currentIndex = -1;
            repeatMode = 0;
            shuffleMode = 0;
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // A null where clause matches all rows, so the table is emptied.
            db.delete("provider_media_item", null, null);
            loadedCondition.open();
        }
    }

    private void enqueueProvider(PlaybackQueueItemProvider provider, int queueOperation) {
        // assign an id to providers that have none yet
        if (provider.getCurrentIndex() == -1) {
            provider.setCurrentIndex(nextProviderId());
        }
        synchronized (this) {
            // clear pending providers
            if (queueOperation == 1) {
                pendingProviders.clear();
            }

            int id = provider.getCurrentIndex();
            // Keyed by provider id, so re-enqueuing a provider with the same id replaces its
            // earlier pending operation.
            pendingProviders.put(id, Pair.create(provider, queueOperation));
        }
        // enqueue provider for load
        provider.start(this, playerEnvironment, executor, workerHandler, this);
    }

    private void insertProviderItems(PlaybackQueueItemProvider provider, int op) {
        synchronized (this) {
            // A rejected operation releases the provider without any listener notification.
            if (!isIndexValid(op)) {
                provider.release(true);
                return;
            }
            int count = provider.getCount();
            // An empty provider is never inserted and is reported through NOTIFY_PROVIDER_FAILED.
            if (count == 0) {
                provider.release(true);
                notificationHandler.obtainMessage(NOTIFY_PROVIDER_FAILED, Pair.create(provider, new EmptyQueueException())).sendToTarget();
                return;
            }
            // an empty queue is always replaced
            int operation;
            // Into an empty queue every operation acts as 1. The original op is still used for the
            // op-6 checks and the NOTIFY_ITEMS_MOVED message below.
            if (itemOrder.size() == 0) {
                operation = 1;
            } else {
                operation = op;
            }
            // Applies only with more than one registered provider, a playing index before the last
            // position, and a non-loopable newcomer.
            if (operation == 1 && providers.size() > 1 && (currentIndex < itemOrder.size() - 1) && !provider.isLoopable()) {
                // we're adding a new (non-loopable) queue while there are other providers and we
                // haven't reached end of the queue
                provider.release(false);
                // Counts the items still ahead of the playing one. For example, 10 items with
                // currentIndex 3 give 6.
                int pendingCount = itemOrder.size() - currentIndex - 1;
                notificationHandler.obtainMessage(NOTIFY_QUEUE_ERROR, new PendingProviderRequest(provider, pendingCount)).sendToTarget();
                return;
            }
            int startItemIndex = provider.getStartItemIndex();
            IndexGenerator generator;

            boolean shuffle = shouldShuffle(provider, operation);
            if (shuffle) {
                // The generator is seeded with the start item, which is treated as the first
                // generated position.
                generator = new ShuffledIndexGenerator(startItemIndex, count);
                // Reset to 0 so the playing index later points at the first inserted position,
                // which holds the start item.
                startItemIndex = 0;
            } else {
                generator = new SequentialIndexGenerator(count);
            }
            // generate next index
            int itemIndex = generator.nextIndex();
            // check asset availability
            if ((operation == 1) || (operation == 5)) {
                // Without a start item the first generated index is checked; otherwise the start
                // item itself is. Either way, operations 1 and 5 fail early when that item can be
                // neither streamed nor found locally.
                if (provider.getStartItemIndex() == -1 && !checkAssetAvailable(provider, itemIndex)) {
                    provider.release(true);
                    notificationHandler.obtainMessage(NOTIFY_PROVIDER_FAILED, Pair.create(provider, new NetworkUnavailableException("Network is unreachable with current settings"))).sendToTarget();
                    return;
                }
                if (provider.getStartItemIndex() != -1 && !checkAssetAvailable(provider, provider.getStartItemIndex())){
                    provider.release(true);
                    notificationHandler.obtainMessage(NOTIFY_PROVIDER_FAILED, Pair.create(provider, new NetworkUnavailableException("Network is unreachable with current settings"))).sendToTarget();
                    return;
                }
            }
            // Operations 1, 5 and 7 discard the whole queue, all registered providers and every
            // pending handler message before inserting.
            if (operation == 1 || operation == 5 || operation == 7) {
                // ensure all previous actions are lost
                resetForProvider(count, operation, provider.getCurrentIndex());
            }

            // Operation 6 counts as a reset for notifications but keeps the existing queue;
            // operation 7 clears the queue but is notified as an update.
            boolean isReset = ((operation == 1) || (operation == 5) || (operation == 6));
            if (isReset || operation == 7) {
                currentProvider = provider;
            }

            // translate insertion index
            int offset = Math.max(Math.min(operation == 3 ? (currentIndex + 1) :
                            operation == 4 ? currentIndex : operation == 6 ? currentIndex : itemOrder.size(), itemOrder.size()), 0);

            // get provider id
            int providerId = provider.getCurrentIndex();
            // register provider
            providers.put(providerId, provider);
            // ensure we have enough space to store generated items
            itemOrder.ensureCapacity(itemOrder.size() + count);
            // insert entries
            int insertion = offset;
            // Insertion starts at offset. Operation 3 uses currentIndex + 1, operations 4 and 6
            // use currentIndex, and the rest append, with the result clamped to the range 0 to
            // size. For example, with 10 items and currentIndex 3, operation 3 inserts at 4; after
            // a reset the size is 0, so the offset is 0.
            while (itemIndex != -1) {
                long uid = packId(providerId, itemIndex);
                itemOrder.insert(insertion, uid);
                itemIndex = generator.nextIndex();
                ++insertion;
            }
            // items inserted before the playing one move it along
            if (operation == 4) {
                // Inserted items push the playing item along. For example, currentIndex 3 with 5
                // items inserted at 3 becomes 8, still the same item.
                currentIndex += insertion - offset;
            }
            // Checks the caller's op, so this also runs when an empty queue turned 6 into 1. The
            // start item becomes offset + start, for example 3 + 2 = 5, or just offset when there
            // is none; count becomes the full queue length because clampIndex checks positions
            // against the live queue.
            if (op == 6) {
                // translate start item index into queue item index, if any exists
                startItemIndex = startItemIndex == -1 ? offset : offset + startItemIndex;
                // set count to reflect actual size of the queue
                count = itemOrder.size();
            }

            // update the playing index for operations that replace the queue
            if (isReset || operation == 7) {
                // queue item at index
                currentIndex = clampIndex(startItemIndex, count);
                // the provider's own shuffle setting takes precedence
                if (provider.getLastIndex() != -1) {
                    // The provider's getLastIndex, when set, becomes the stored shuffle mode, the
                    // same value shouldShuffle gives priority to.
                    shuffleMode = provider.getLastIndex();
                }
            }
            // invalidate the visible item list when the insertion is within its range
            if (offset - currentIndex <= MAX_ITEMS) {
                // Insertions far beyond the playing item leave the visible list alone. For
                // example, currentIndex 10 and offset 250 differ by 240, which exceeds 100.
                cachedItems = null;
            }
            // fire off our notifications
            PlayerMediaItem firstItem = provider.getItemAt(0);
            // Falls back to 0 when the provider has no item 0.
            int firstItemType = firstItem != null ? firstItem.getType() : 0;

            // Listeners get the caller's original op, not the operation it may have been changed
            // to.
            notificationHandler.obtainMessage(NOTIFY_ITEMS_MOVED, op, provider.getIdType(), firstItemType).sendToTarget();

            // Reset operations announce a fresh queue with the effective shuffle and repeat modes;
            // other operations announce an update and the operation code.
            if (isReset) {
                notificationHandler.obtainMessage(NOTIFY_QUEUE_LOADED, operation, 0).sendToTarget();
                notificationHandler.obtainMessage(NOTIFY_INDEX_ADVANCED, getShuffleMode(), 0).sendToTarget();
                notificationHandler.obtainMessage(NOTIFY_ITEM_REMOVED, getRepeatMode(), 0).sendToTarget();
            } else {
                notificationHandler.obtainMessage(NOTIFY_QUEUE_UPDATED).sendToTarget();
                notificationHandler.obtainMessage(NOTIFY_PLAYBACK_INDEX, operation, 0).sendToTarget();
            }

            // clampIndex found no playable item, so the queue is kept but reported as unplayable.
            if (currentIndex == -1) {
                notificationHandler.obtainMessage(NOTIFY_QUEUE_ERROR, new EmptyQueueException()).sendToTarget();
            }

            // ensure queue gets saved
            workerHandler.removeMessages(STOP_SAVING);
            // Removing first collapses repeated requests into one pending STOP_SAVING, which saves
            // the items through queueLoader.saveItems.
            workerHandler.obtainMessage(STOP_SAVING).sendToTarget();

            if (isReset || operation == 7) {
                // received new entries that require save
                workerHandler.removeMessages(SAVE_QUEUE);
                // Operations that set a new current provider also change the index and modes, so
                // the properties are saved as well.
                workerHandler.obtainMessage(SAVE_QUEUE).sendToTarget();
            }
        }
    }

    private void removeItemInternal(long queueId) {
        synchronized (this) {
            // isEditable is true only when currentProvider exists and is not loopable. Removals and
            // moves are therefore ignored for loopable or absent providers.
            if (!isEditable()) {
                return;
            }
            int index = itemOrder.indexOf(queueId);
            // The playing item is never removed or moved; a change before it shifts currentIndex.
            if (index < 0 || index == currentIndex) {
                return; // not found or currently playing
            }
            itemOrder.removeAt(index);
            itemCache.remove(queueId);
            // Removing an item after the playing one changes the visible list. Removing one before
            // it only shifts the playing index, for example from 5 to 4 when index 2 goes.
            if (index > currentIndex) {
                cachedItems = null;
            } else {
                --currentIndex;
            }
            // fire off our notifications
            notificationHandler.obtainMessage(NOTIFY_QUEUE_UPDATED).sendToTarget();
            // arg1 is 0 for edits made inside the queue.
            notificationHandler.obtainMessage(NOTIFY_PLAYBACK_INDEX, 0, 0).sendToTarget();
            // ensure queue gets saved
            workerHandler.removeMessages(STOP_SAVING);
            workerHandler.obtainMessage(STOP_SAVING).sendToTarget();
        }
    }

    private void moveItemInternal(long fromQueueId, long toQueueId, int offset) {
        // Moving an item onto itself changes nothing, so no notification or save is sent.
        if (fromQueueId == toQueueId) {
            return;
        }
        synchronized (this) {
            if (!isEditable()) {
                return;
            }
            int index = itemOrder.indexOf(fromQueueId);
            if (index < 0 || index == currentIndex) {
                return; // not found or currently playing
            }
            int insertion = itemOrder.indexOf(toQueueId);
            // The target must also exist and must not be the playing item.
            if (insertion < 0 || insertion == currentIndex) {
                return; // not found or currently playing
            }
            long queueId = itemOrder.removeAt(index);

            // With offset 2 the item lands before the target, otherwise after it. When the item
            // came from ahead of the target, removing it has already shifted the target down by one.
            if (index < insertion && offset == 2) {
                --insertion;
            } else if (index > insertion && offset != 2) {
                ++insertion;
            }
            itemOrder.insert(insertion, queueId);
            if (index > currentIndex || insertion > currentIndex) {
                cachedItems = null;
            }
            // Trace with [A,B,C,D,E] playing C at 2, moving E after A: removing E gives index 4
            // and insertion 0, raised to 1, so the order becomes [A,E,B,C,D]. The index stays
            // because 4 is not below 2, then rises to 3 because 1 is at most 2, and C stays
            // playing.
            if (index < currentIndex) --currentIndex;
            if (insertion <= currentIndex) ++currentIndex;
            // fire off our notifications
            notificationHandler.obtainMessage(NOTIFY_QUEUE_UPDATED).sendToTarget();
            notificationHandler.obtainMessage(NOTIFY_PLAYBACK_INDEX, 0, 0).sendToTarget();
            // ensure queue gets saved
            workerHandler.removeMessages(STOP_SAVING);
            workerHandler.obtainMessage(STOP_SAVING).sendToTarget();
        }
    }

    private void appendProvider(PlaybackQueueItemProvider provider) {
        synchronized (this) {
            int size = itemOrder.size();
            int updatedCount = provider.getCount();
            // Treats the whole queue size as the number of items already taken from this provider.
            // For example, a queue of 20 and a provider count of 30 add 10 items.
            int insertionCount = updatedCount - size;
            if (insertionCount <= 0) {
                return;
            }
            // ensure we fit new capacity as we insert
            itemOrder.ensureCapacity(updatedCount);
            IndexGenerator generator;
            // Continues from the item index after the last queued entry; with last item index 19
            // the generator is seeded with 20.
            int nextItemIndex = getItemIndexOf(itemOrder.get(itemOrder.size() - 1)) + 1;
            // onRefreshed posts only loopable providers, and shouldShuffle returns false for
            // those, so items from that path are appended in sequence.
            if (shouldShuffle(provider, 2)) {
                generator = new ShuffledIndexGenerator(nextItemIndex, insertionCount);
            } else {
                generator = new SequentialIndexGenerator(nextItemIndex, insertionCount);
            }
            // store id locally
            int providerId = provider.getCurrentIndex();
            // insert new entries at tail
            int insertion = itemOrder.size();
            int itemIndex = generator.nextIndex();
            int tail = insertion;
            while (itemIndex != -1) {
                long uid = packId(providerId, itemIndex);
                itemOrder.insert(tail, uid);
                itemIndex = generator.nextIndex();
                ++tail;
            }
            // The same MAX_ITEMS distance rule as insertProviderItems decides whether the visible
            // list is rebuilt.
            if (insertion - currentIndex <= MAX_ITEMS) {
                cachedItems = null;
            }
            // fire off our notifications
            notificationHandler.obtainMessage(NOTIFY_QUEUE_UPDATED).sendToTarget();
            notificationHandler.obtainMessage(NOTIFY_PLAYBACK_INDEX, 0, 0).sendToTarget();
            // ensure queue gets saved
            workerHandler.removeMessages(STOP_SAVING);
            workerHandler.obtainMessage(STOP_SAVING).sendToTarget();
        }
    }

    private void refreshCurrentIndex() {
        synchronized (this) {
            // An empty queue with nothing playing needs no refresh and sends no notifications.
            if (currentIndex == -1 && itemOrder.size() == 0) {
                return;
            }
            // Moves the playing index to the nearest playable position at or after it, wrapping,
            // or to -1 when none is playable.
            currentIndex = clampIndex(currentIndex, itemOrder.size());
            cachedItems = null;
        }
        // fire off our notifications
        notificationHandler.obtainMessage(NOTIFY_QUEUE_UPDATED).sendToTarget();
        notificationHandler.obtainMessage(NOTIFY_PLAYBACK_INDEX, 0, 0).sendToTarget();
        if (currentIndex == -1) {
            notificationHandler.obtainMessage(NOTIFY_QUEUE_ERROR, new EmptyQueueException()).sendToTarget();
        }
    }

    private void setRepeatModeInternal(int mode) {
        synchronized (this) {
            // canSetRepeatMode is true only when the playing item belongs to a non-loopable current
            // provider. Otherwise the mode request is dropped.
            if (!canSetRepeatMode() || mode == repeatMode) {
                return;
            }
            repeatMode = mode;
            // refresh queue
            notificationHandler.obtainMessage(NOTIFY_QUEUE_UPDATED).sendToTarget();
            // The repeat notification carries getRepeatMode, the effective value, rather than the
            // raw field.
            notificationHandler.obtainMessage(NOTIFY_ITEM_REMOVED, getRepeatMode(), 0).sendToTarget();
            // Repeat mode is a property, so SAVE_QUEUE rather than STOP_SAVING records it.
            workerHandler.removeMessages(SAVE_QUEUE);
            workerHandler.obtainMessage(SAVE_QUEUE).sendToTarget();
        }
    }

    private void setShuffleModeInternal(int shuffleMode) {
        PlaybackQueueItemProvider provider;
        long queueId;
        boolean isShuffled;
        int itemCount;
        int providerId;
        synchronized (this) {
            final int prevShuffleMode = getShuffleMode();
            // canSetShuffleMode implies the playing index is valid and owned by currentProvider,
            // so reading itemOrder at currentIndex below cannot go out of range.
            if (!canSetShuffleMode() || shuffleMode == prevShuffleMode) {
                return;
            }
            this.shuffleMode = shuffleMode;
            // set shuffle mode
            currentProvider.setShuffleMode(shuffleMode);
            // retrieve current playing queue id, if any
            queueId = itemOrder.get(currentIndex);
            // identify how items are generated
            isShuffled = shuffleMode == 1;
            // grab item count
            provider = currentProvider;
            // The rebuilt queue holds only the current provider's items, so its full count sizes
            // the new order.
            itemCount = provider.getCount();
            providerId = provider.getCurrentIndex();
            // release unused providers
            for (int i = 0, size = providers.size(); i < size; ++i) {
                PlaybackQueueItemProvider p = providers.valueAt(i);
                if (p != provider) {
                    // Every other provider is released because the rebuilt order drops all of
                    // their items.
                    p.release(true);
                }
            }
            // match provider state with provided
            currentProvider = provider;
            // notify changes
            notificationHandler.obtainMessage(NOTIFY_INDEX_ADVANCED, this.shuffleMode, 0).sendToTarget();
        }

        // start rebuild of order list
        LruCache<Long, PlayerQueueItem> itemCache = new LruCache<>(MAX_CACHED_ITEMS);
        // The new order, cache and provider map are built outside the lock and swapped in later by
        // refreshAfterShuffle.
        LongList order = new LongList(itemCount);
        SparseArray<PlaybackQueueItemProvider> providerMap = new SparseArray<>();
        if (provider != null) providerMap.put(provider.getCurrentIndex(), provider);
        int currentIndex;

        IndexGenerator generator;
        if (isShuffled) {
            // Shuffled: the generator is seeded with the playing item's index and the playing
            // position becomes 0, treating that item as first.
            generator = new ShuffledIndexGenerator(getItemIndexOf(queueId), itemCount);
            currentIndex = 0;
        } else {
            generator = new SequentialIndexGenerator(itemCount);
            // Sequential order lists item indices 0 to count-1, so the playing position equals the
            // item index. For example, item 3 of 5 plays at position 3.
            currentIndex = getItemIndexOf(queueId);
        }
        int itemIndex = generator.nextIndex();
        int insertion = 0;
        while (itemIndex != -1) {
            long uid = packId(providerId, itemIndex);
            order.insert(insertion, uid);
            itemIndex = generator.nextIndex();
            ++insertion;
        }
        // Building the visible list here resolves the upcoming items into the new cache before it
        // replaces the old one.
        ArrayList<PlayerQueueItem> items = buildItemList(currentIndex, order, providerMap, itemCache);
        refreshAfterShuffle(items, currentIndex, order, providerMap, itemCache);
    }

    private void refreshAfterShuffle(ArrayList<PlayerQueueItem> items,
                                     int index,
                                     LongList order,
                                     SparseArray<PlaybackQueueItemProvider> providers,
                                     LruCache<Long, PlayerQueueItem> itemCache) {
        synchronized (this) {
            int size = items.size();
            // All fields are replaced together under the lock, so readers see either the old queue
            // or the new one, never a mix.
            cachedItems = items;
            currentIndex = index;
            itemOrder = order;
            this.providers = providers;
            // Clearing the old cache before dropping it discards wrappers that belong to the
            // previous order.
            this.itemCache.evictAll();
            this.itemCache = itemCache;
            // fire off our notifications
            notificationHandler.obtainMessage(NOTIFY_QUEUE_UPDATED).sendToTarget();
            notificationHandler.obtainMessage(NOTIFY_PLAYBACK_INDEX, 0, 0).sendToTarget();
            // ensure queue gets saved
            workerHandler.removeMessages(STOP_SAVING);
            workerHandler.obtainMessage(STOP_SAVING).sendToTarget();
            // ensure shuffle mode gets saved
            workerHandler.removeMessages(SAVE_QUEUE);
            // Both items and properties changed, so both save messages are posted.
            workerHandler.obtainMessage(SAVE_QUEUE).sendToTarget();
        }
    }

    private void updateProviderAt(int queueIndex, int flags) {
        synchronized (this) {
            if (queueIndex < 0 || queueIndex >= itemOrder.size()) return;
            int providerId = getProviderIdOf(itemOrder.get(queueIndex));
            providers.get(providerId);
        }
    }

    private void startLoading() {
        queueLoader.restore();
    }

    private void pauseLoading() {
        synchronized (this) {
            queueLoader.saveProperties();
        }
    }

    private void resumeLoading() {
        synchronized (this) {
            queueLoader.saveItems();
        }
    }

    private void applyChunkUpdate(int providerId, int offset, List<TrackMetadata> metadata) {
        synchronized (this) {
            providers.get(providerId);
        }
    }

    /**
     * Called with the lock held from insertProviderItems. It discards pending work on all three
     * handlers, which includes queued notifications, saves and provider loads.
     */
    private void resetForProvider(int count, int operation, int newProviderId) {
        // remove all pending tasks
        workerHandler.removeCallbacksAndMessages(null);
        // Pending ui messages such as LOAD_PROVIDER or APPEND_PROVIDER for older providers are
        // dropped here.
        uiHandler.removeCallbacksAndMessages(null);
        notificationHandler.removeCallbacksAndMessages(null);

        // provider remapping
        if (operation == 7) {
            // queue id of the currently playing item
            long queueId = itemOrder.get(currentIndex);
            // construct a queue id for the first item of the supplied provider
            long remappedId = packId(newProviderId, 0);
            // insert/replace current item
            int index = findRemappedIndex(queueId);
            // findRemappedIndex searches values, so if the playing id is itself an earlier remap
            // target, that entry is redirected. For example, after A→B, playing B and adding C
            // turns it into A→C, and A still resolves.
            if (index != -1) {
                providerRemap.setValueAt(index, remappedId);
            } else {
                // Otherwise a new mapping from the playing id is added.
                providerRemap.put(queueId, remappedId);
            }
        } else {
            // clear remapped ids
            providerRemap.clear();
        }
        // release providers to ensure no holdups or memory is retained
        for (int i = 0, size = providers.size(); i < size; ++i) {
            PlaybackQueueItemProvider provider = providers.valueAt(i);
            provider.release(true);
        }
        providers.clear();
        // Cached wrappers point into released providers, so they are evicted with them.
        itemCache.evictAll();

        // if size is very close to prev size ensure we can re-use the same known array
        if (Math.abs(itemOrder.size() - count) <= 100) {
            // A new count within 100 of the old size reuses the backing array. For example, 300
            // items followed by 250 reuse it, while 300 followed by 1000 allocate a new list.
            itemOrder.clear();
            itemOrder.ensureCapacity(count);
        } else {
            itemOrder = new LongList(count);
        }

        // setup all other local vars and fields that can be queried to default states
        cachedItems = null;
        currentProvider = null;
        // The caller installs the new provider and playing index right after this.
        currentIndex = -1;
    }

    private boolean shouldShuffle(PlaybackQueueItemProvider provider, int op) {
        // Loopable providers are never shuffled.
        if (provider.isLoopable()) {
            return false;
        }
        // A set getLastIndex on the provider overrides the manager's mode; mode 1 shuffles.
        int shuffleMode = provider.getLastIndex() != -1 ? provider.getLastIndex() : this.shuffleMode;
        if (shuffleMode == 1) {
            return true;
        }
        // For operations 1, 5 and 6 the provider's own shuffle mode 1 also shuffles, even when the
        // stored mode does not.
        if ((op == 1 || op == 5 || op == 6)
                && provider.getShuffleMode() == 1) {
            return true;
        }
        return false;
    }

    private boolean isCurrentProviderActive() {
        // True only when the playing index is within the queue and its packed provider id equals
        // the current provider's id.
        return !(currentIndex < 0 || currentIndex >= itemOrder.size() || currentProvider == null) &&
                getProviderIdOf(itemOrder.get(currentIndex)) == currentProvider.getCurrentIndex();
    }

    private int getNextIndexLocked(int queueIndex, int repeatMode) {
        synchronized (this) {
            // The lock covers the whole search, so the order cannot change while it walks.
            return findNextPlayable(queueIndex, repeatMode, itemOrder, providers, itemCache);
        }
    }

    private int findNextPlayable(int queueIndex,
                                 int repeatMode,
                                 LongList order,
                                 SparseArray<PlaybackQueueItemProvider> providers,
                                 LruCache<Long, PlayerQueueItem> itemCache) {
        // With repeat mode 0 there is no wrap-around, so the last index has no successor.
        if (queueIndex >= order.size() - 1 && repeatMode == 0) {
            return -1;
        }
        int count = order.size();
        int loopIndex = queueIndex + 1;
        if (repeatMode != 0 && loopIndex >= count) {
            // For example, with count 5, index 4 and repeat mode 1 the search begins at 0.
            loopIndex = 0; // always start from 0 if we're over count
        }
        PlayerQueueItem next = resolveItem(loopIndex, order, providers, itemCache);
        int start = loopIndex;
        // A null wrapper counts as unplayable, so ids whose provider returns no item are skipped.
        while (!isPlayable(next)) {
            ++loopIndex;
            if (repeatMode != 0 && loopIndex >= count) {
                loopIndex = 0;
            }
            // Past the end with repeat mode 0, or back at the start after a wrap, no item is
            // playable.
            if (loopIndex >= count || loopIndex == start) {
                return -1;
            }
            next = resolveItem(loopIndex, order, providers, itemCache);
        }
        return loopIndex;
    }

    private int findPreviousPlayable(int queueIndex, int repeatMode) {
        synchronized (this) {
            // This mirrors findNextPlayable. With repeat mode 0 the first index has no
            // predecessor, and with any other mode it wraps to the last index.
            if (queueIndex <= 0 && repeatMode == 0) {
                return -1;
            }
            int count = itemOrder.size();
            int loopIndex = queueIndex - 1;
            if (repeatMode != 0 && loopIndex < 0) {
                // For example, with count 5, index 0 and repeat mode 1 the search begins at 4.
                loopIndex = count - 1; // always start from last if we're < 0
            }
            PlayerQueueItem next = getQueueItem(loopIndex);
            int start = loopIndex;
            while (!isPlayable(next)) {
                --loopIndex;
                if (repeatMode != 0 && loopIndex < 0) {
                    loopIndex = count - 1;
                }
                // Below 0 in mode 0, or back at the first checked index after wrapping, means no
                // playable item exists.
                if (loopIndex < 0 || loopIndex == start) {
                    return -1;
                }
                next = getQueueItem(loopIndex);
            }
            return loopIndex;
        }
    }

    private boolean isPlayable(PlayerQueueItem item) {
        if (item == null) {
            return false;
        }
        PlayerMediaItem mediaItem = item.getItem();
        // Both the item's own flag and the environment's allowance must hold.
        return mediaItem.isPlayableContent() && playerEnvironment.isItemAllowed(mediaItem);
    }

    private void rebuildItems() {
        synchronized (this) {
            // Builds against the live fields under the lock, then stores the result for
            // getAllItems.
            ArrayList<PlayerQueueItem> builtList = buildItemList(currentIndex, itemOrder, providers, itemCache);
            cachedItems = builtList;
        }
    }

    private ArrayList<PlayerQueueItem> buildItemList(int playingIndex,
                                                     LongList order,
                                                     SparseArray<PlaybackQueueItemProvider> providers,
                                                     LruCache<Long, PlayerQueueItem> itemCache) {
        // items that we expose
        ArrayList<PlayerQueueItem> items = new ArrayList<>();
        // iteration properties
        long time = System.currentTimeMillis();
        // The visible list starts at the first playable item after playingIndex, so the current
        // item itself is never included. Both this search and the next ones use repeat mode 0, so
        // the list stops at the queue end instead of wrapping.
        int firstIndex = findNextPlayable(playingIndex, 0, order, providers, itemCache);
        // With an empty or fully unplayable remainder, firstIndex is -1 and the list stays empty.
        int index = firstIndex;
        // Stops after MAX_ITEMS entries even if more playable items follow.
        while (index != -1 && items.size() < MAX_ITEMS) {
            PlayerQueueItem queueItem = resolveItem(index, order, providers, itemCache);
            items.add(queueItem);
            index = findNextPlayable(index, 0, order, providers, itemCache);
        }
        // The list is kept and shared by getAllItems, so its spare capacity is released.
        items.trimToSize();
        return items;
    }

    private int nextProviderId() {
        // At Integer.MAX_VALUE the counter wraps to 0 before incrementing. Normally 0 gives 1 and
        // 5 gives 6; at the limit the next id is 1 again.
        providerIdCounter.compareAndSet(Integer.MAX_VALUE, 0);
        return providerIdCounter.incrementAndGet();
    }

    private int clampIndex(int index, int size) {
        // The index is first clamped into 0 to size-1. For example, 6 with size 4 becomes 3.
        int position = Math.min(Math.max(0, index), size - 1);
        int loop = 0;
        // Checks positions against the live itemOrder, so size must match its length. If position
        // 3 of 4 is unplayable the scan wraps to 0, and after 4 failures it returns -1.
        while (!isPlayableAt(position)) {
            if (loop >= size) {
                return -1; // we've seen all items since last position
            }
            if (position == size - 1) {
                position = 0;
            } else {
                ++position;
            }
            ++loop;
        }
        return position;
    }

    private boolean checkAssetAvailable(PlaybackQueueItemProvider provider, int itemIndex) {
        String.format("checkAssetAvailability: index = %d", itemIndex);
        PlayerMediaItem item = provider.getItemAt(itemIndex);
        if (item == null) {
            return false;
        }
        // Playable when the network is up, when the asset URL names a readable local file, or when
        // the asset cache holds the item. They are checked in that order and stop at the first
        // that holds.
        return playerEnvironment.isNetworkAvailable() || ((item.getAssetUrl() != null && !item.getAssetUrl().isEmpty() && UriUtils.isReadableFile(Uri.parse(item.getAssetUrl()))) ||
                (assetValidator != null && assetValidator.isCached(item)));
    }

    private int findRemappedIndex(long queueId) {
        // Linear search over the mapped values, returning the entry index needed for setValueAt.
        for (int i = 0, size = providerRemap.size(); i < size; ++i) {
            long id = providerRemap.valueAt(i);
            if (id == queueId) return i;
        }
        return -1;
    }

    private static int getProviderIdOf(long queueId) {
        // The arithmetic shift keeps the high word, so packId(p, i) gives back p for any int p.
        return (int)(queueId >> 32);
    }

    private static long packId(int providerId, int itemIndex) {
        // For example, provider 3 and item 7 pack to 3 × 2^32 + 7 = 12884901895. Masking the item
        // index keeps a negative index from filling the high word.
        return ((long)(providerId) << 32) | ((long)(itemIndex) & 0xFFFFFFFFL);
    }

    private static int getItemIndexOf(long queueId) {
        // Returns the low 32 bits as an int, so packId(p, -1) gives back -1.
        return (int)(queueId & 0xFFFFFFFFL);
    }
}
