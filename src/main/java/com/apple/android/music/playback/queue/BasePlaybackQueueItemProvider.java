/*
 * Holds the index, shuffle and report fields shared by queue item providers, and runs their
 * loading. start keeps the queue, session, executor and listener, builds a handler on the caller's
 * looper that calls back into handleMessage, and submits a LoadTask, which runs the subclass's
 * loadItems on the executor. Load outcomes reach the listener as handler messages, so callbacks
 * run on that looper's thread rather than the worker's; LoadTask itself posts a failed load as
 * message 2. The same seven base fields are stored in both Parcel and ObjectOutput forms, in one
 * fixed order that subclasses extend.
 */
package com.apple.android.music.playback.queue;

import android.os.Handler;
import android.os.Message;
import android.os.Parcel;

import com.apple.android.music.playback.core.PlayerEnvironment;
import com.apple.android.music.playback.model.PlayerMediaItem;
import com.apple.android.music.playback.reporting.PlayActivityEventBuilder;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.concurrent.ExecutorService;

public abstract class BasePlaybackQueueItemProvider implements Handler.Callback, PlaybackQueueItemProvider {

    private static final String TAG = BasePlaybackQueueItemProvider.class.getSimpleName();

    private static final long serialVersionUID = 4l;

    protected int currentIndex;
    protected int startItemIndex;
    protected int shuffleMode;
    protected int lastIndex;

    protected String reportPageName;
    protected String reportSourceName;
    protected String reportContainerName;

    protected Handler handler;
    protected ExecutorService executor;
    protected PlayerEnvironment session;
    protected PlaybackQueue queue;
    protected ProviderListener listener;

    /**
     * Uses -1 as the start item index when none is given.
     */
    protected BasePlaybackQueueItemProvider() {
        this(-1);
    }

    /**
     * Sets currentIndex and lastIndex to -1 and shuffleMode to 0. Subclass constructors that name
     * no other super constructor come through here via the no-argument one.
     */
    protected BasePlaybackQueueItemProvider(final int startItemIndex) {
        this.startItemIndex = startItemIndex;
        this.shuffleMode = 0;
        this.lastIndex = -1;
        this.currentIndex = -1;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: four ints, then the page,
     * container and source names. A subclass must read its own fields only after this returns.
     */
    protected BasePlaybackQueueItemProvider(Parcel src) {
        this.currentIndex = src.readInt();
        this.startItemIndex = src.readInt();
        this.shuffleMode = src.readInt();
        this.lastIndex = src.readInt();
        this.reportPageName = src.readString();
        this.reportContainerName = src.readString();
        this.reportSourceName = src.readString();
    }

    @Override
    public int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    public void start(PlaybackQueue queue, PlayerEnvironment session, ExecutorService executor, Handler handler, ProviderListener listener) {
        this.queue = queue;
        this.session = session;
        // Wraps the given handler's looper with this object as callback, so every message sent
        // through this.handler, from any thread, is handled by handleMessage on that looper.
        this.handler = new Handler(handler.getLooper(), this);
        this.listener = listener;
        this.executor = executor;
        // Loading starts only after all the fields above are set, because loadItems on the worker
        // thread uses queue, session, executor and handler.
        executor.submit(new LoadTask());
    }

    @Override
    public int getStartItemIndex() {
        return startItemIndex;
    }

    @Override
    public int getShuffleMode() {
        return shuffleMode;
    }

    @Override
    public int getLastIndex() {
        return lastIndex;
    }

    @Override
    public final void setCurrentIndex(int index) {
        currentIndex = index;
    }

    @Override
    public void setShuffleMode(int shuffleMode) {
        this.shuffleMode = shuffleMode;
    }

    @Override
    public void release(boolean releaseCache) {
        // Dropping the listener makes handleMessage ignore any load messages still queued, or
        // posted later by a running load.
        listener = null;
    }

    /**
     * Writes the same fields in the same order as writeToParcel, and readExternal reads them back
     * in this order.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(currentIndex);
        out.writeInt(startItemIndex);
        out.writeInt(shuffleMode);
        out.writeInt(lastIndex);
        out.writeObject(reportPageName);
        out.writeObject(reportContainerName);
        out.writeObject(reportSourceName);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        currentIndex = in.readInt();
        startItemIndex = in.readInt();
        shuffleMode = in.readInt();
        lastIndex = in.readInt();
        reportPageName = (String)in.readObject();
        reportContainerName = (String)in.readObject();
        reportSourceName = (String)in.readObject();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(currentIndex);
        dest.writeInt(startItemIndex);
        dest.writeInt(shuffleMode);
        dest.writeInt(lastIndex);
        dest.writeString(reportPageName);
        dest.writeString(reportContainerName);
        dest.writeString(reportSourceName);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // 1: loaded, 2: load failed, 3: refreshed, 4: item changed
        switch (msg.what) {
            case 1:
                if (listener != null) {
                    listener.onLoaded(this);
                }
                return true;
            case 2:
                if (listener != null) {
                    listener.onLoadFailed(this, (IOException)msg.obj);
                }
                return true;
            case 3:
                if (listener != null) {
                    listener.onRefreshed(this);
                }
                return true;
            case 4:
                if (listener != null) {
                    listener.onItemChanged(this, msg.arg1);
                }
                return true;
        }
        return false;
    }

    protected abstract void loadItems() throws IOException;

    @Override
    public void populateReport(PlayActivityEventBuilder builder, int index) {
        final PlayerMediaItem item = getItemAt(index);
        if (item != null) {
            builder.setPageName(reportPageName);
            builder.setDuration(item.getDuration());
            builder.setContainerName(reportContainerName);
            int containerType = getIdType();
            builder.setSourceName(reportSourceName);
            if (item.getItemIdType() == 1) {
                builder.setItemId(Long.parseLong(item.getStoreId()));
            }
            builder.setContainerType(mapContainerType(containerType));
            builder.setMediaType(mapMediaType(item.getType()));
            builder.setPlayableType(isPlayableType(item.getType()));
        }
    }

    /**
     * By default every index is allowed and the provider is not loopable; subclasses may override
     * either.
     */
    @Override
    public boolean isIndexAllowed(int index) {
        return true;
    }


    @Override
    public boolean isLoopable() {
        return false;
    }

    /**
     * Swaps codes 1 and 3, keeps 2 and 4, and maps every other value to 0. For example, a provider
     * id type of 3 is reported as container type 1.
     */
    private static int mapContainerType(int containerId) {
        switch (containerId) {
            case 2:
                return 2;
            case 3:
                return 1;
            case 1:
                return 3;
            case 4:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Item types 3 and 4 map to 10 and 11, types 5 and 6 both map to 8, and any other type maps to
     * 1.
     */
    private static int mapMediaType(int type) {
        switch (type) {
            case 3:
                return 10;
            case 4:
                return 11;
            case 5:
            case 6:
                return 8;
            default:
                return 1;
        }
    }

    /**
     * Returns 1 for item types 2, 3, 4, 6 and 7, and 0 otherwise. For example, type 5 yields 0
     * here while mapMediaType gives it 8.
     */
    private static int isPlayableType(int type) {
        switch (type) {
            case 2:
            case 7:
            case 6:
            case 4:
            case 3:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Runs on the executor. Only an IOException from loadItems is posted back, as message 2 with
     * the exception in obj; loadItems sends its own success message.
     */
    protected final class LoadTask implements Runnable {

        @Override
        public void run() {
            try {
                loadItems();
            } catch (final IOException exception) {
                handler.obtainMessage(2, exception).sendToTarget();
            }
        }
    }

}
