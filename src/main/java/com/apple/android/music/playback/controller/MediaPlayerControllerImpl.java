/*
 * Runs a playback engine on its own handler thread and wraps it with audio focus handling, a
 * noisy-output receiver, and wake and Wi-Fi locks. Public commands become messages on
 * playbackHandler, so the engine is driven from one thread in the order the commands were posted.
 * Queries read the engine directly on the calling thread. Engine callbacks are re-posted to
 * serviceHandler, whose looper comes from the constructor's handler, and the shared handleMessage
 * passes them on to registered listeners. Focus, receiver and locks are taken when playback starts
 * and dropped on pause, stop, focus loss, release, or when the engine reports the stopped state.
 */
package com.apple.android.music.playback.controller;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.util.Pair;
import android.view.Surface;

import com.apple.android.music.playback.core.ItemLoadRequest;
import com.apple.android.music.playback.core.PlaybackCommand;
import com.apple.android.music.playback.core.PlaybackPlayer;
import com.apple.android.music.playback.core.PlayerEnvironment;
import com.apple.android.music.playback.core.PlayerEnvironmentFactory;
import com.apple.android.music.playback.core.PlayerFactory;
import com.apple.android.music.playback.tracks.TrackMetadata;
import com.apple.android.music.playback.format.MessageLongs;
import com.apple.android.music.playback.model.MediaPlayerException;
import com.apple.android.music.playback.model.OutputRoute;
import com.apple.android.music.playback.model.PlayerQueueItem;
import com.apple.android.music.playback.queue.PlaybackQueueItemProvider;
import com.apple.android.music.playback.reporting.PlaybackReporter;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * {@link MediaPlayerController} implementation.
 */
final class MediaPlayerControllerImpl implements AudioManager.OnAudioFocusChangeListener, Handler.Callback, PlaybackPlayer.PlaybackListener, MediaPlayerController {

    static {
        // Both properties are set once, when the class loads, before any instance or engine is
        // created.
        System.setProperty("org.bytedeco.javacpp.maxphysicalbytes", "0");
        System.setProperty("org.bytedeco.javacpp.maxbytes", "0");
    }

    /**
     * One switch in handleMessage serves both handlers, so every code must stay unique across
     * commands and notifications; a repeated value would send a message to the wrong case.
     */
    private static final int MSG_PREPARE_ITEMS = 1;
    private static final int MSG_RESUME_PLAYBACK = 2;
    private static final int MSG_PAUSE_PLAYBACK = 3;
    private static final int MSG_SKIP_BY_OFFSET = 4;
    private static final int MSG_SKIP_TO_ITEM_WITH_ID = 5;
    private static final int MSG_SET_REPEAT_MODE = 6;
    private static final int MSG_SET_SHUFFLE_MODE = 7;
    private static final int MSG_STOP_PLAYBACK = 8;
    private static final int MSG_RELEASE_PLAYER = 9;
    private static final int MSG_AUDIO_FOCUS_CHANGE = 10;
    private static final int MSG_STOP_IF_NOT_PLAYING = 11;
    private static final int MSG_SEEK_TO_POSITION = 12;
    private static final int MSG_INSERT_ITEMS = 13;
    private static final int MSG_REMOVE_ITEM = 14;
    private static final int MSG_MOVE_ITEM = 15;
    private static final int MSG_SET_VIDEO_SURFACE = 16;
    private static final int MSG_REMOVE_ITEM_AT_INDEX = 17;
    private static final int MSG_RESTORE_PLAYER_STATE = 18;
    private static final int MSG_UPDATE_PLAYBACK_STATE = 19;
    private static final int MSG_PLAYER_READY = 20;
    private static final int MSG_UPDATE_BUFFERING_STATE = 21;
    private static final int MSG_UPDATE_CURRENT_ITEM = 22;
    private static final int MSG_UPDATE_PLAYBACK_QUEUE = 23;
    private static final int MSG_NOTIFY_QUEUE_ITEMS_ADDED = 24;
    private static final int MSG_UPDATE_REPEAT_MODE = 25;
    private static final int MSG_UPDATE_SHUFFLE_MODE = 26;
    private static final int MSG_UPDATE_MEDIA_METADATA = 27;
    private static final int MSG_REPORT_ITEM_DURATION = 28;
    private static final int MSG_UPDATE_PLAYBACK_SPEED = 29;
    private static final int MSG_OUTPUT_ROUTES_UPDATED = 30;
    private static final int MSG_INVALID_PLAYBACK_ERROR = 31;
    private static final int MSG_PLAYER_STATE_RESTORED = 32;
    private static final int MSG_LOAD_ITEMS_ASYNC = 33;
    private static final int MSG_APPLY_ITEM_CHANGE = 34;
    private static final int MSG_SET_PLAYER_SOURCE = 35;

    // Playback states reported by the player.
    private static final int STATE_STOPPED = 0;
    /**
     * These must match the values the engine reports through onPlaybackStateChanged and
     * getPlaybackState: STATE_STOPPED triggers releaseResources, and STATE_PLAYING decides whether
     * a transient focus loss resumes later.
     */
    private static final int STATE_PLAYING = 1;
    private static final int STATE_PAUSED = 2;

    // Internal audio focus states besides AudioManager.AUDIOFOCUS_NONE and AudioManager.AUDIOFOCUS_GAIN.
    private static final int AUDIO_FOCUS_DUCKED = 2;
    /**
     * These sit in audioFocusState beside AUDIOFOCUS_NONE and AUDIOFOCUS_GAIN. Any value other
     * than GAIN makes requestAudioFocus ask the system again, and any value other than NONE lets
     * abandonAudioFocus run.
     */
    private static final int AUDIO_FOCUS_LOST_TRANSIENT = 3;

    /**
     * Owns the looper behind playbackHandler and is quit only in releasePlayer, after which
     * commands are no longer handled.
     */
    private final HandlerThread playbackThread;
    private final Handler playbackHandler;
    private final Handler serviceHandler;
    /**
     * Copy-on-write, so each notify loop in handleMessage walks a snapshot and a concurrent
     * addListener or removeListener cannot break it; adding the same listener twice keeps one
     * entry.
     */
    private final Set<Listener> listeners;
    /**
     * Opened by restorePlayerState once the engine has restored its saved state.
     */
    private final ConditionVariable playerConditionVariable;
    private final AudioManager audioManager;
    /**
     * Changed by requestAudioFocus and onAudioFocusChanged on the playback thread, and by
     * abandonAudioFocus through releaseResources, which can also run from onPlaybackStateChanged
     * on the engine's callback thread.
     */
    private int audioFocusState;
    /**
     * Set only by a transient loss that arrives while playing, and cleared and acted on at the
     * next focus gain.
     */
    private boolean resumeOnFocusGain;
    private final AudioNoisyReceiver noisyReceiver;
    /**
     * Both locks are made non-reference-counted below, so one release drops a lock however many
     * acquires came before; acquireLocks and releaseLocks still check isHeld first.
     */
    private final PowerManager.WakeLock wakeLock;
    private final WifiManager.WifiLock wifiLock;
    private final PlayerEnvironment playerCore;
    private final PlaybackPlayer playbackEngine;

    /**
     * Each instance starts and owns one playback thread until release is called; the handler
     * argument supplies only the looper on which listeners are notified.
     */
    MediaPlayerControllerImpl(Context context, Handler handler) {
        // The thread is started before the Handler is built because getLooper returns null for a
        // thread that has not been started.
        playbackThread = new HandlerThread("MediaPlayerController:Handler", 2);
        playbackThread.start();
        playbackHandler = new Handler(playbackThread.getLooper(), this);
        // Listener notifications are delivered on the caller's looper.
        serviceHandler = new Handler(handler.getLooper(), this);
        listeners = new CopyOnWriteArraySet<>();
        playerConditionVariable = new ConditionVariable();
        final Context appContext = context.getApplicationContext();
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        audioFocusState = AudioManager.AUDIOFOCUS_NONE;
        resumeOnFocusGain = false;
        // The receiver delivers broadcasts on playbackHandler, and its pause call posts
        // MSG_PAUSE_PLAYBACK back to the same queue, so noisy-output pauses are ordered with every
        // other command.
        noisyReceiver = new AudioNoisyReceiver(appContext, playbackHandler, this);
        wakeLock = ((PowerManager) appContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "AppleMusicPlayback");
        wakeLock.setReferenceCounted(false);
        wifiLock = ((WifiManager) appContext.getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                WifiManager.WIFI_MODE_FULL_HIGH_PERF, "AppleMusicPlayback");
        wifiLock.setReferenceCounted(false);
        // Player core.
        playerCore = PlayerEnvironmentFactory.create(appContext);
        // The engine is given playbackHandler; this controller is its main listener, and the
        // reporter added next is a second listener that works on its own.
        playbackEngine = PlayerFactory.create(playerCore, playbackHandler);
        // Register listeners.
        playbackEngine.addListener(this);
        // Attach playback reporter.
        playbackEngine.addListener(new PlaybackReporter(playerCore));
        // The saved queue, index and position come back before any command runs.
        playbackHandler.sendEmptyMessage(MSG_RESTORE_PLAYER_STATE);
    }

    /**
     * Loads the queue without playing, going through the three-argument overload with playbackMode
     * 1.
     */
    @Override
    public void prepare(PlaybackQueueItemProvider provider) {
        prepare(provider, false);
    }

    @Override
    public void prepare(PlaybackQueueItemProvider provider, boolean playReady) {
        prepare(provider, 1, playReady);
    }


    /**
     * A null provider is dropped before posting. Otherwise playReady travels as arg1 (1 or 0) and
     * playbackMode as arg2, and the MSG_PREPARE_ITEMS case rebuilds the flag with arg1 == 1.
     */
    @Override
    public void prepare(PlaybackQueueItemProvider provider, int playbackMode, boolean playReady) {
        if (provider == null) {
            // Silently ignore if the queue is null.
            return;
        }

        String.format("prepare: provider = %s, playWhenReady = %b", provider, playReady);
        playbackHandler.obtainMessage(MSG_PREPARE_ITEMS, playReady ? 1 : 0, playbackMode, provider).sendToTarget();
    }

    /**
     * Returns at once; the request takes effect only when the playback thread reaches it, and
     * resumePlayback does nothing if audio focus is refused.
     */
    @Override
    public void play() {
        playbackHandler.sendEmptyMessage(MSG_RESUME_PLAYBACK);
    }

    /**
     * Also called by AudioNoisyReceiver, so a noisy output takes the same path as a user pause.
     */
    @Override
    public void pause() {
        playbackHandler.sendEmptyMessage(MSG_PAUSE_PLAYBACK);
    }

    /**
     * Unlike pause, the stop path also abandons audio focus before stopping the engine.
     */
    @Override
    public void stop() {
        playbackHandler.sendEmptyMessage(MSG_STOP_PLAYBACK);
    }

    /**
     * A long does not fit in arg1 or arg2, so the position is attached with MessageLongs.putLong
     * and read back with MessageLongs.getLong in handleMessage.
     */
    @Override
    public void seekToPosition(long positionMs) {
        String.format("seekToPosition: %d", positionMs);
        MessageLongs.putLong(playbackHandler.obtainMessage(MSG_SEEK_TO_POSITION), positionMs).sendToTarget();
    }

    /**
     * The offset travels in arg1: -1 here and +1 in skipToNextItem. Both go through skipByOffset
     * to the engine's skip.
     */
    @Override
    public void skipToPreviousItem() {
        playbackHandler.obtainMessage(MSG_SKIP_BY_OFFSET, -1, 0).sendToTarget();
    }

    @Override
    public void skipToNextItem() {
        playbackHandler.obtainMessage(MSG_SKIP_BY_OFFSET, 1, 0).sendToTarget();
    }

    /**
     * The item id is a long, so it uses MessageLongs like a seek does.
     */
    @Override
    public void skipToQueueItemWithId(long itemId) {
        MessageLongs.putLong(playbackHandler.obtainMessage(MSG_SKIP_TO_ITEM_WITH_ID), itemId).sendToTarget();
    }

    /**
     * Same null rule as prepare; position goes in arg1 and reaches the engine's addQueueItems
     * unchanged.
     */
    @Override
    public void addQueueItems(PlaybackQueueItemProvider provider, int position) {
        if (provider == null) {
            // Silently ignore if the provider is null.
            return;
        }

        playbackHandler.obtainMessage(MSG_INSERT_ITEMS, position, 0, provider).sendToTarget();
    }

    @Override
    public void removeQueueItemWithId(long itemId) {
        MessageLongs.putLong(playbackHandler.obtainMessage(MSG_REMOVE_ITEM), itemId).sendToTarget();
    }

    /**
     * Three values must travel: the moved id goes through MessageLongs, while the target id and
     * the position are boxed in a Pair in obj that the MSG_MOVE_ITEM case unboxes.
     */
    @Override
    public void moveQueueItemWithId(long itemId, long targetItemId, int position) {
        final Message message = playbackHandler.obtainMessage(MSG_MOVE_ITEM);
        MessageLongs.putLong(message, itemId);
        message.obj = Pair.create(targetItemId, position);
        message.sendToTarget();
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        playbackHandler.obtainMessage(MSG_SET_REPEAT_MODE, repeatMode, 0).sendToTarget();
    }

    @Override
    public void setShuffleMode(int shuffleMode) {
        playbackHandler.obtainMessage(MSG_SET_SHUFFLE_MODE, shuffleMode, 0).sendToTarget();
    }

    /**
     * This and the queries below read the engine directly on the calling thread, not through
     * playbackHandler, so they can return state that a still-queued command has not yet changed,
     * such as reporting paused right after play().
     */
    @Override
    public int getPlaybackState() {
        return playbackEngine.getPlaybackState();
    }

    @Override
    public long getCurrentPosition() {
        final long result = playbackEngine.getCurrentPosition();
        return  result != -1L ? result : -1L;
    }

    @Override
    public long getBufferedPosition() {
        final long result = playbackEngine.getBufferedPosition();
        return result != -1L ? result : -1L;
    }

    @Override
    public long getDuration() {
        final long result = playbackEngine.getDuration();
        return result != -1L ? result : -1L;
    }

    @Override
    public PlayerQueueItem getCurrentItem() {
        return playbackEngine.getCurrentItem();
    }

    @Override
    public String getCurrentContainerStoreId() {
        return playbackEngine.getCurrentContainerStoreId();
    }

    @Override
    public int getCurrentContainerType() {
        return playbackEngine.getCurrentContainerType();
    }

    @Override
    public int getCurrentContainerIndex() {
        return playbackEngine.getCurrentContainerIndex();
    }

    @Override
    public int getPlaybackQueueIndex() {
        return playbackEngine.getPlaybackQueueIndex();
    }

    @Override
    public int getPlaybackQueueItemCount() {
        return playbackEngine.getPlaybackQueueItemCount();
    }

    @Override
    public List<PlayerQueueItem> getQueueItems() {
        return playbackEngine.getQueueItems();

    }

    @Override
    public boolean isBuffering() {
        return playbackEngine.isBuffering();
    }

    @Override
    public float getPlaybackRate() {
        return playbackEngine.getPlaybackRate();
    }

    @Override
    public boolean isLiveStream() {
        return playbackEngine.isLiveStream();
    }

    @Override
    public int getRepeatMode() {
        return playbackEngine.getRepeatMode();
    }

    @Override
    public int getShuffleMode() {
        return playbackEngine.getShuffleMode();
    }

    /**
     * The engine reports a missing next or previous item as index -1, so these return false
     * whenever it does.
     */
    @Override
    public boolean canSkipToNextItem() {
        return playbackEngine.getNextItemIndex() != -1;
    }

    @Override
    public boolean canSkipToPreviousItem() {
        return playbackEngine.getPreviousItemIndex() != -1;
    }

    @Override
    public boolean canSkipToQueueItem() {
        return playbackEngine.canSkipToQueueItem();
    }

    @Override
    public boolean canSeek() {
        return playbackEngine.canSeek();
    }

    @Override
    public boolean canSetRepeatMode() {
        return playbackEngine.canSetRepeatMode();
    }

    @Override
    public boolean canSetShuffleMode() {
        return playbackEngine.canSetShuffleMode();
    }

    /**
     * The argument tells the engine which kind of insertion to check; append and prepend pass
     * different values.
     */
    @Override
    public boolean canAppendToPlaybackQueue() {
        return playbackEngine.canAddQueueItems(2);
    }

    @Override
    public boolean canPrependToPlaybackQueue() {
        return playbackEngine.canAddQueueItems(3);
    }

    @Override
    public boolean canEditPlaybackQueue() {
        return playbackEngine.canEditPlaybackQueue();
    }

    /**
     * A listener added here receives only notifications handled after it joins the set.
     */
    @Override
    public void addListener(Listener listener) {
        if (listener == null) {
            // Silently ignore if the listener is null.
            return;
        }

        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        if (listener == null) {
            // Silently ignore if the listener is null.
            return;
        }

        listeners.remove(listener);
    }

    /**
     * Posted like any other command, so commands queued earlier still run first; releasePlayer
     * then quits the thread.
     */
    @Override
    public void release() {
        playbackHandler.sendEmptyMessage(MSG_RELEASE_PLAYER);
    }

    /**
     * When the engine reports stopped, resources are dropped right here on the callback's thread,
     * before the message for listeners is even posted.
     */
    @Override
    public void onPlaybackStateChanged(PlaybackPlayer player, int previousState, int state) {
        String.format("onPlaybackStateChanged: %s \u2192 %s", stateName(previousState), stateName(state));

        if (state == STATE_STOPPED) {
            releaseResources();
        }

        serviceHandler.obtainMessage(MSG_UPDATE_PLAYBACK_STATE, previousState, state).sendToTarget();
    }

    /**
     * Carries no data; listeners read whatever they need from the controller when the message
     * arrives.
     */
    @Override
    public void onPlaybackStateUpdated(PlaybackPlayer player) {
        serviceHandler.obtainMessage(MSG_PLAYER_READY).sendToTarget();
    }

    @Override
    public void onBufferingStateChanged(PlaybackPlayer player, boolean isBuffering) {
        String.format("onBufferingStateChanged: %b", isBuffering);
        serviceHandler.obtainMessage(MSG_UPDATE_BUFFERING_STATE, isBuffering ? 1 : 0, 0).sendToTarget();
    }

    /**
     * Both items are looked up from the indices here, before the hop to serviceHandler, so
     * listeners get items rather than indices.
     */
    @Override
    public void onPlaybackIndexChanged(PlaybackPlayer player, int previousIndex, int currentIndex) {
        String.format("onPlaybackIndexChanged: %d \u2192 %d", previousIndex, currentIndex);
        Pair<PlayerQueueItem, PlayerQueueItem> itemPair = Pair.create(player.getItemAt(previousIndex), player.getItemAt(currentIndex));
        serviceHandler.obtainMessage(MSG_UPDATE_CURRENT_ITEM, itemPair).sendToTarget();
    }

    @Override
    public void onMetadataUpdated(PlaybackPlayer player, PlayerQueueItem item) {
        serviceHandler.obtainMessage(MSG_UPDATE_MEDIA_METADATA, item).sendToTarget();
    }

    @Override
    public void onOutputRoutesChanged(PlaybackPlayer player, Set<OutputRoute> routes) {
        serviceHandler.obtainMessage(MSG_OUTPUT_ROUTES_UPDATED, routes).sendToTarget();
    }

    /**
     * Reorders, progress and position syncs are not passed on to listeners.
     */
    @Override
    public void onQueueReordered(PlaybackPlayer player, List<TrackMetadata> positions) {
    }

    @Override
    public void onQueueChanged(PlaybackPlayer player, List<PlayerQueueItem> itemList) {
        serviceHandler.obtainMessage(MSG_UPDATE_PLAYBACK_QUEUE, itemList).sendToTarget();
    }

    /**
     * The three ints are packed as arg1, arg2 and a boxed obj, and the
     * MSG_NOTIFY_QUEUE_ITEMS_ADDED case unpacks them.
     */
    @Override
    public void onPlaybackQueueItemsAdded(PlaybackPlayer player, int insertionType, int containerType, int itemType) {
        serviceHandler.obtainMessage(MSG_NOTIFY_QUEUE_ITEMS_ADDED, insertionType, containerType, itemType).sendToTarget();
    }

    @Override
    public void onProgress(PlaybackPlayer player, long position, long duration) {
    }

    /**
     * The ended item goes in obj and its final position, a long, goes through MessageLongs.
     */
    @Override
    public void onItemEnded(PlaybackPlayer player, PlayerQueueItem item, long position) {
        final Message message = serviceHandler.obtainMessage(MSG_REPORT_ITEM_DURATION, item);
        MessageLongs.putLong(message, position);
        message.sendToTarget();
    }

    @Override
    public void onError(PlaybackPlayer player, MediaPlayerException exception) {
        serviceHandler.obtainMessage(MSG_INVALID_PLAYBACK_ERROR, exception).sendToTarget();
    }

    @Override
    public void onRepeatModeChanged(PlaybackPlayer player, int repeatMode) {
        serviceHandler.obtainMessage(MSG_UPDATE_REPEAT_MODE, repeatMode, 0).sendToTarget();
    }

    @Override
    public void onShuffleModeChanged(PlaybackPlayer player, int shuffleMode) {
        serviceHandler.obtainMessage(MSG_UPDATE_SHUFFLE_MODE, shuffleMode, 0).sendToTarget();
    }

    @Override
    public void onPositionSynced(PlaybackPlayer player, long position, long duration) {
    }

    /**
     * Forwarded to serviceHandler, where MSG_UPDATE_PLAYBACK_SPEED is accepted but not passed on.
     */
    @Override
    public void onPlaybackSpeedChanged(PlaybackPlayer player, int firstArg, int secondArg, float speed) {
        serviceHandler.obtainMessage(MSG_UPDATE_PLAYBACK_SPEED, firstArg, secondArg, speed).sendToTarget();
    }

    /**
     * Re-posting to playbackHandler keeps every focus reaction on the playback thread, in order
     * with the commands that read and change audioFocusState.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        playbackHandler.obtainMessage(MSG_AUDIO_FOCUS_CHANGE, focusChange, 0).sendToTarget();
    }

    /**
     * Both handlers share this callback. Command cases run on the playback thread and notification
     * cases on the service looper, because each case runs on the thread that owns the handler its
     * message was sent to. Returning false for an unknown code lets Handler fall back to its own
     * handleMessage.
     */
    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case MSG_PREPARE_ITEMS:
                prepareItems((PlaybackQueueItemProvider) message.obj, message.arg2, (message.arg1 == 1));
                return true;
            case MSG_RESUME_PLAYBACK:
                resumePlayback();
                return true;
            case MSG_PAUSE_PLAYBACK:
                pausePlayback();
                return true;
            case MSG_SKIP_BY_OFFSET:
                skipByOffset(message.arg1);
                return true;
            case MSG_SKIP_TO_ITEM_WITH_ID:
                skipToItem(MessageLongs.getLong(message));
                return true;
            case MSG_SET_REPEAT_MODE:
                applyRepeatMode(message.arg1);
                return true;
            case MSG_SET_SHUFFLE_MODE:
                applyShuffleMode(message.arg1);
                return true;
            case MSG_STOP_PLAYBACK:
                stopPlayback();
                return true;
            case MSG_RELEASE_PLAYER:
                releasePlayer();
                return true;
            case MSG_AUDIO_FOCUS_CHANGE:
                onAudioFocusChanged(message.arg1);
                return true;
            // Stops only if the engine is not playing when the message is handled, so an item that
            // is playing is left alone.
            case MSG_STOP_IF_NOT_PLAYING:
                if (playbackEngine.getPlaybackState() != STATE_PLAYING) {
                    stopPlayback();
                }
                return true;
            case MSG_SEEK_TO_POSITION:
                seekTo(MessageLongs.getLong(message));
                return true;
            case MSG_INSERT_ITEMS:
                insertItems((PlaybackQueueItemProvider) message.obj, message.arg1);
                return true;
            case MSG_REMOVE_ITEM:
                removeItem(MessageLongs.getLong(message));
                return true;
            // The braces scope the pair variable to this case.
            case MSG_MOVE_ITEM: {
                final Pair<Long, Integer> pair = (Pair<Long, Integer>) message.obj;
                moveItem(MessageLongs.getLong(message), pair.first, pair.second);
                return true;
            }
            case MSG_SET_VIDEO_SURFACE:
                setVideoSurface((Surface) message.obj);
                return true;
            case MSG_REMOVE_ITEM_AT_INDEX:
                removeItemAtIndex(message.arg1);
                return true;
            // Always the first message the constructor queues, so the restore runs before any
            // command a caller posts.
            case MSG_RESTORE_PLAYER_STATE:
                restorePlayerState();
                return true;
            // Sent by onPlaybackStateUpdated with no payload.
            case MSG_PLAYER_READY:
                // Notify registered listeners about the state change.
                for (final Listener listener : listeners) {
                    listener.onPlaybackStateUpdated(this);
                }
                return true;
            /* Player state event messages. */
            case MSG_PLAYER_STATE_RESTORED:
                // Notify registered listeners that the player state was restored.
                for (final Listener listener : listeners) {
                    listener.onPlayerStateRestored(this);
                }
                return true;
            case MSG_UPDATE_PLAYBACK_STATE:
                // Notify registered listeners about the state change.
                for (final Listener listener : listeners) {
                    listener.onPlaybackStateChanged(this, message.arg1, message.arg2);
                }
                return true;
            case MSG_UPDATE_BUFFERING_STATE:
                // Notify registered listeners about buffering state change.
                for (final Listener listener : listeners) {
                    listener.onBufferingStateChanged(this, (message.arg1 == 1));
                }
                return true;
            case MSG_UPDATE_CURRENT_ITEM: {
                final Pair<PlayerQueueItem, PlayerQueueItem> itemPair = (Pair<PlayerQueueItem, PlayerQueueItem>) message.obj;
                // Notify registered listeners about current item change.
                for (final Listener listener : listeners) {
                    listener.onCurrentItemChanged(this, itemPair.first, itemPair.second);
                }
                return true;
            }
            case MSG_UPDATE_PLAYBACK_QUEUE: {
                final List<PlayerQueueItem> itemList = (List<PlayerQueueItem>) message.obj;
                // Notify registered listeners.
                for (final Listener listener : listeners) {
                    listener.onPlaybackQueueChanged(this, itemList);
                }
                return true;
            }
            case MSG_NOTIFY_QUEUE_ITEMS_ADDED:
                // Notify registered listeners.
                for (final Listener listener : listeners) {
                    listener.onPlaybackQueueItemsAdded(this, (Integer) message.obj, message.arg1, message.arg2);
                }
                return true;
            case MSG_UPDATE_REPEAT_MODE:
                // Notify registered listeners.
                for (final Listener listener : listeners) {
                    listener.onPlaybackRepeatModeChanged(this, message.arg1);
                }
                return true;
            case MSG_UPDATE_SHUFFLE_MODE:
                // Notify registered listeners.
                for (final Listener listener : listeners) {
                    listener.onPlaybackShuffleModeChanged(this, message.arg1);
                }
                return true;
            case MSG_UPDATE_MEDIA_METADATA:
                // Notify registered listeners.
                for (final Listener listener : listeners) {
                    listener.onMetadataUpdated(this, (PlayerQueueItem) message.obj);
                }
                return true;
            case MSG_REPORT_ITEM_DURATION:
                // Notify registered listeners.
                for (final Listener listener : listeners) {
                    listener.onItemEnded(this, (PlayerQueueItem) message.obj, MessageLongs.getLong(message));
                }
                return true;
            case MSG_UPDATE_PLAYBACK_SPEED:
                // Listeners are not notified about playback speed changes.
                return true;
            case MSG_OUTPUT_ROUTES_UPDATED:
                // Listeners are not notified about output route changes.
                return true;
            // The exception object is handed to each listener as it is.
            case MSG_INVALID_PLAYBACK_ERROR:
                final MediaPlayerException exception = (MediaPlayerException) message.obj;
                // Notify registered listeners.
                for (final Listener listener : listeners) {
                    listener.onPlaybackError(this, exception);
                }
                return true;
            // A message whose obj is null does nothing.
            case MSG_LOAD_ITEMS_ASYNC:
                final Pair<ItemLoadRequest, Handler> requestPair = (Pair<ItemLoadRequest, Handler>) message.obj;

                if (requestPair != null) {
                    loadItems(requestPair.first, requestPair.second);
                }
                return true;
            case MSG_APPLY_ITEM_CHANGE:
                applyItemChange((OutputRoute) message.obj);
                return true;
            case MSG_SET_PLAYER_SOURCE:
                playbackEngine.setStreamingSource((PlaybackCommand) message.obj);
                return true;
            default:
                return false;
        }
    }

    /**
     * Order matters: the engine restores first, then listeners are told through serviceHandler,
     * then the condition variable opens, so anything waiting on it sees the restored state.
     */
    private void restorePlayerState() {
        playbackEngine.restoreState();
        serviceHandler.obtainMessage(MSG_PLAYER_STATE_RESTORED).sendToTarget();
        playerConditionVariable.open();
    }

    /**
     * If playWhenReady is set but focus is refused, the queue is still prepared, only without
     * playing, without locks and without the noisy receiver.
     */
    private void prepareItems(PlaybackQueueItemProvider provider, int playbackMode, boolean playWhenReady) {
        // Load the queue and initiate playback.
        if (playWhenReady && requestAudioFocus()) {
            // Start the noisy receiver.
            noisyReceiver.register();
            // Acquire Wi-Fi and wake locks.
            acquireLocks();
            // Restore full volume.
            playbackEngine.setVolume(1.0f);
            // Start playback.
            playbackEngine.prepare(provider, playbackMode, true);
        } else {
            // Prepare the queue without starting playback.
            playbackEngine.prepare(provider, playbackMode, false);
        }
    }

    /**
     * Focus is requested first; if it is refused nothing else happens, so no locks are taken for
     * playback that will not start. Volume goes back to 1.0 in case a duck left it at 0.2.
     */
    private void resumePlayback() {
        if (requestAudioFocus()) {
            // Start the noisy receiver.
            noisyReceiver.register();
            // Acquire Wi-Fi and wake locks.
            acquireLocks();
            // Restore full volume.
            playbackEngine.setVolume(1.0f);
            // Start playback.
            playbackEngine.play();
        }
    }

    /**
     * Audio focus is kept on pause, so a later resume needs no new system request while
     * audioFocusState is still GAIN.
     */
    private void pausePlayback() {
        // Stop receiving noisy intents.
        noisyReceiver.unregister();
        // Release multimedia locks.
        releaseLocks();
        // Pause playback.
        playbackEngine.pause();
    }

    /**
     * Resources are dropped before the engine stops, the same order as releasePlayer.
     */
    private void stopPlayback() {
        // Abandon audio focus, stop receiving noisy intents and release locks.
        releaseResources();
        // Stop playback.
        playbackEngine.stop();
    }

    private void seekTo(long positionMs) {
        playbackEngine.seekTo(positionMs);
    }

    private void skipByOffset(int offset) {
        playbackEngine.skip(offset);
    }

    private void skipToItem(long itemId) {
        playbackEngine.skipToItemWithId(itemId);
    }

    private void applyRepeatMode(int repeatMode) {
        playbackEngine.setRepeatMode(repeatMode);
    }

    private void applyShuffleMode(int shuffleMode) {
        playbackEngine.setShuffleMode(shuffleMode);
    }

    private void insertItems(PlaybackQueueItemProvider provider, int position) {
        playbackEngine.addQueueItems(provider, position);
    }

    private void removeItem(long itemId) {
        playbackEngine.removeItemWithId(itemId);
    }

    private void moveItem(long itemId, long targetItemId, int position) {
        playbackEngine.moveItemWithId(itemId, targetItemId, position);
    }

    private void setVideoSurface(Surface surface) {
        playbackEngine.setSurface(surface);
    }

    /**
     * Hands the request and its callback handler to the engine on the playback thread.
     */
    private void loadItems(ItemLoadRequest request, Handler callbackHandler) {
        playbackEngine.setCallbackHandler(request, callbackHandler);
    }

    private void applyItemChange(OutputRoute itemChange) {
        playbackEngine.setRouteDescriptor(itemChange);
    }

    private void removeItemAtIndex(int index) {
        playbackEngine.removeItemAt(index);
    }

    /**
     * Receiver, locks and focus go first, then the engine is released on its own thread, and
     * quitting the thread comes last so those steps still run on it.
     */
    private void releasePlayer() {
        // Abandon audio focus, stop receiving noisy intents and release locks.
        releaseResources();
        // Release player instance.
        playbackEngine.release();
        // Exit the thread.
        playbackThread.quit();
    }

    /**
     * Asks the system only when not already holding GAIN. Example: after a duck
     * (AUDIO_FOCUS_DUCKED) a resume asks again; if granted, the state becomes GAIN and true is
     * returned; if refused, it drops to NONE and false is returned.
     */
    private boolean requestAudioFocus() {
        if (audioFocusState != AudioManager.AUDIOFOCUS_GAIN) {
            final int focusRequestState;

            // On API 26 and later the request carries media attributes and sends focus callbacks
            // to playbackHandler; older versions use the stream-based call with this as listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .build();
                final AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(attrs)
                        .setOnAudioFocusChangeListener(this, playbackHandler)
                        .build();
                focusRequestState = audioManager.requestAudioFocus(request);
            } else {
                focusRequestState = audioManager.requestAudioFocus(this,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }

            audioFocusState = (focusRequestState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) ? AudioManager.AUDIOFOCUS_GAIN : AudioManager.AUDIOFOCUS_NONE;
        }

        return (audioFocusState == AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * The state resets to NONE only if the system grants the abandon; otherwise audioFocusState
     * keeps its old value and the next call tries again.
     */
    private void abandonAudioFocus() {
        if (audioFocusState != AudioManager.AUDIOFOCUS_NONE
                && audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocusState = AudioManager.AUDIOFOCUS_NONE;
        }
    }

    /**
     * The isHeld checks make repeated calls harmless; with reference counting off, a second
     * acquire would not need a second release anyway.
     */
    private void acquireLocks() {
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }

        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    private void releaseLocks() {
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }

        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Example: a transient loss while playing pauses and sets resumeOnFocusGain; the next GAIN
     * restores volume, clears the flag and calls resumePlayback, which finds audioFocusState
     * already GAIN and makes no new system request.
     */
    private void onAudioFocusChanged(int focusChange) {
        switch (focusChange) {
            // Volume returns to 1.0 on every gain, also when nothing resumes, which undoes a
            // previous duck.
            case AudioManager.AUDIOFOCUS_GAIN:
                audioFocusState = AudioManager.AUDIOFOCUS_GAIN;
                playbackEngine.setVolume(1.0f);

                if (resumeOnFocusGain) {
                    resumeOnFocusGain = false;
                    resumePlayback();
                }
                break;
            // A permanent loss pauses and clears focus but leaves resumeOnFocusGain as it was.
            case AudioManager.AUDIOFOCUS_LOSS:
                audioFocusState = AudioManager.AUDIOFOCUS_NONE;
                pausePlayback();
                break;
            // The playing check runs before pausePlayback, because once paused the engine would no
            // longer report playing; if playback was already paused the flag is false and a later
            // gain does not start it.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                audioFocusState = AUDIO_FOCUS_LOST_TRANSIENT;
                resumeOnFocusGain = (playbackEngine.getPlaybackState() == STATE_PLAYING);
                pausePlayback();
                break;
            // Ducking only lowers the volume to 0.2; playback continues and locks and receiver
            // stay in place.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                audioFocusState = AUDIO_FOCUS_DUCKED;
                playbackEngine.setVolume(0.2f);
                break;
            // Any other focus code leaves state and playback unchanged.
            default:
        }
    }

    /**
     * Used by stopPlayback, releasePlayer and the stopped-state callback. Each step checks its own
     * state first, so running it twice in a row does nothing the second time.
     */
    private void releaseResources() {
        abandonAudioFocus();
        noisyReceiver.unregister();
        releaseLocks();
    }


    /**
     * Labels the three player states for the state-change trace in onPlaybackStateChanged.
     */
    private static String stateName(int state) {
        switch (state) {
            case STATE_PLAYING:
                return "PLAYING";
            case STATE_PAUSED:
                return "PAUSED";
            case STATE_STOPPED:
                return "STOPPED";
            default:
                return "";
        }
    }
}
