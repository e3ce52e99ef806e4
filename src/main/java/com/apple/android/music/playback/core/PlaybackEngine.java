package com.apple.android.music.playback.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.exoplayer2.video.VideoSize;
import com.apple.android.music.playback.PlaybackAssetRequester;
import com.apple.android.music.playback.events.MetadataEventDispatcher;
import com.apple.android.music.playback.mp4.AssetRequestCallback;
import com.apple.android.music.playback.mp4.MediaSourceProvider;
import com.apple.android.music.playback.mp4.PlaylistMediaSource;
import com.apple.android.music.playback.mp4.ResourceManager;
import com.apple.android.music.playback.mp4.RetryPolicy;
import com.apple.android.music.playback.core.upstream.SourceFactory;
import com.apple.android.music.playback.core.cache.AssetCache;
import com.apple.android.music.playback.core.support.RendererSelector;
import com.apple.android.music.playback.tracks.MetadataDispatcher;
import com.apple.android.music.playback.tracks.TrackMetadata;
import com.apple.android.music.playback.format.MessageLongs;
import com.apple.android.music.playback.audio.TextRenderer;
import com.apple.android.music.playback.equalizer.EqualizerSettingsImpl;
import com.apple.android.music.playback.media.video.VideoRenderer;
import com.apple.android.music.playback.model.DecoderException;
import com.apple.android.music.playback.model.LeaseException;
import com.apple.android.music.playback.model.MediaPlayerException;
import com.apple.android.music.playback.model.NetworkUnavailableException;
import com.apple.android.music.playback.model.OutputRoute;
import com.apple.android.music.playback.model.PlaybackStateException;
import com.apple.android.music.playback.model.PlayerMediaItem;
import com.apple.android.music.playback.model.PlayerQueueItem;
import com.apple.android.music.playback.model.StopPlaybackException;
import com.apple.android.music.playback.queue.PlaybackQueue;
import com.apple.android.music.playback.queue.PlaybackQueueItemProvider;
import com.apple.android.music.playback.queue.PlaybackQueueManager;
import com.apple.android.music.playback.reporting.PlayActivityEventBuilder;
import com.apple.android.music.renderer.session.AudioSessionManager;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class PlaybackEngine implements Handler.Callback,
        AudioRendererEventListener, VideoRendererEventListener,
        Player.Listener, PlaybackPlayer, AssetRequestCallback.AssetRequestListener, MetadataDispatcher.TrackListener,
        MetadataEventDispatcher.WrappedItemsListener, PlaybackQueue.PlaybackQueueListener {

    private final PlayerEnvironment host;
    private final MetadataDispatcher metadataDispatcher;
    private final MetadataEventDispatcher cueDispatcher;
    private final AssetRequestCallback assetRequester;

    private final Set<PlaybackListener> listeners;
    private final Handler eventHandler;
    private final ExoPlayer player;
    private final Handler playbackHandler;

    private volatile boolean playWhenReady;
    private volatile int playbackState;

    // Renderers
    private final UUID audioSessionUuid;
    private final Renderer[] renderers;
    private final int audioRendererCount;
    private final int videoRendererCount;
    private final DefaultTrackSelector trackSelector;
    private final QueueAwareLoadControl loadControl;

    // State variables
    private float volume;
    private Surface surface;
    private int videoWidth;
    private int videoHeight;
    private float pixelRatio;
    private long pendingSeekPosition;
    private long seekStartPosition;
    private long seekTargetPosition;
    private long resumePosition;

    private final Set<OutputRoute> outputRoutes;

    private volatile int currentIndex;
    private volatile int queueSize;
    private volatile long currentItemId;
    private volatile PlayerQueueItem currentItem;
    private volatile boolean hasPlayableTimeline;
    private volatile boolean isLive;
    private boolean shouldAutoPlay;
    private long savedPosition;
    private Exception lastError;

    private final ResourceManager resourceManager;
    private final AssetCache queueCache;
    private final MediaSourceProvider mediaSourceProvider;
    private final RendererSelector rendererSelector;
    private final SourceFactory sourceFactory;
    private final PlaybackQueue queue;

    private Handler listenerHandler;
    private ItemLoadRequest callbackRequest;
    private PlaybackCommand metadataListener;

    PlaybackEngine(final PlayerEnvironment host, Handler handler) {
        FootHillInitializer.initialize(host.getContext());

        this.host = host;
        this.listeners = new CopyOnWriteArraySet<>();

        this.metadataDispatcher = new MetadataDispatcher();
        this.cueDispatcher = new MetadataEventDispatcher();
        this.cueDispatcher.addListener(this);
        this.assetRequester = new PlaybackAssetRequester(host, this);
        this.metadataDispatcher.addListener(this);
        this.eventHandler = new Handler(handler.getLooper(), this);

        audioSessionUuid = AudioSessionManager.getInstance()
                .createSession(EqualizerSettingsImpl.getInstance(host.getContext()), host.getContext())
                .getSessionUuid();
        renderers = PlaybackEngine.createRenderers(host.getContext(),
                eventHandler, this, this,
                metadataDispatcher, cueDispatcher, audioSessionUuid);
        audioRendererCount = PlaybackEngine.countAudioRenderers(renderers);
        videoRendererCount = PlaybackEngine.countVideoRenderers(renderers);
        trackSelector = new DefaultTrackSelector(host.getContext());
        loadControl = new QueueAwareLoadControl(this, host);
        player = PlaybackEngine.createPlayer(host.getContext(), renderers, eventHandler.getLooper(),
                trackSelector, loadControl);
        playbackHandler = new Handler(player.getPlaybackLooper(), this);

        playWhenReady = readPlayer(player::getPlayWhenReady, false);
        playbackState = readPlayer(player::getPlaybackState, 1);
        volume = 1;
        pendingSeekPosition = -1;
        seekStartPosition = -1;
        seekTargetPosition = -1;
        resumePosition = -1;
        surface = null;
        videoWidth = 0;
        videoHeight = 0;
        pixelRatio = 0f;
        outputRoutes = Collections.synchronizedSet(new LinkedHashSet<OutputRoute>());
        currentIndex = -1;
        queueSize = 0;
        currentItemId = -1;
        currentItem = null;
        hasPlayableTimeline = false;
        isLive = false;
        shouldAutoPlay = false;
        savedPosition = -1;

        resourceManager = new ResourceManager(host.getContext());
        queueCache = new AssetCache(host);
        mediaSourceProvider = new MediaSourceProvider(host, queueCache,
                new RetryPolicy(host, resourceManager),
                assetRequester, this);
        rendererSelector = new RendererSelector(queueCache);
        sourceFactory = new SourceFactory(host, rendererSelector, queueCache, resourceManager);
        // The queue posts its work on the player's playback thread handler. For this reason the
        // player must be created before the queue.
        queue = new PlaybackQueueManager(host, queueCache, playbackHandler, handler);
        queue.addListener(this);
        metadataDispatcher.addListener((PlaybackQueueManager) queue);
        // The engine registers itself as the player's listener last, after every field the
        // callbacks read has been initialised.
        player.addListener(this);
    }

    @Override
    public void restoreState() {
        queue.restore();
        final int index = queue.getPlayingIndex();
        final long id = queue.getQueueIdAt(index);
        resumePosition = PlaybackPropertiesStore.loadLastPosition(host, id);
    }

    @Override
    public void prepare(PlaybackQueueItemProvider queueProvider, int startIndex, boolean autoplay) {
        String.format("prepare: queueProvider = %s, playWhenReady = %b",
                queueProvider, autoplay);
        pendingSeekPosition = -1;
        shouldAutoPlay = autoplay;
        queue.insertProvider(queueProvider, startIndex);
    }

    @Override
    public void play() {
        // With a timeline loaded, this only sets play-when-ready, and only if it is not already
        // set. With no timeline, playback is rebuilt with autoplay when the queue has items.
        if (queueSize > 0) {
            if (!playWhenReady) {
                player.setPlayWhenReady(true);
            }
        } else {
            if (queue.getItemCount() > 0) {
                shouldAutoPlay = true;
                startPlaybackAtIndex();
            }
        }
    }

    @Override
    public void pause() {
        // The position is stored only when playback was running and the timeline is seekable and
        // not live.
        if (playWhenReady && queueSize > 0) {
            player.setPlayWhenReady(false);
            if (canSeek()) {
                PlaybackPropertiesStore.save(host, currentItemId, player.getCurrentPosition());
            }
        }
    }

    @Override
    public void stop() {
        pendingSeekPosition = -1;
        // The position is captured before the player stops, so the item-changed event and the
        // stored resume point both hold the last real position.
        savedPosition = getCurrentPosition();
        postItemChanged(currentItem);
        player.stop();
        if (canSeek()) {
            PlaybackPropertiesStore.save(host, currentItemId, savedPosition);
            resumePosition = savedPosition;
        }
    }

    @Override
    public void seekTo(long position) {
        String.format("seekToPosition: %d", position);
        // A seek is applied now only when the timeline is playable and not live, and the target is
        // clamped to the range from 0 to the duration. With no timeline loaded, the position is
        // kept and applied by startPlaybackAtIndex. In any other state the seek is dropped.
        if (canSeek()) {
            position = Math.max(0L,
                    Math.min(position, player.getDuration()));
            seekStartPosition = player.getCurrentPosition();
            seekTargetPosition = position;
            // The progress event is posted before the seek is issued, carrying the start position
            // and the target. When the seek finishes, onPositionDiscontinuity posts message 15.
            eventHandler.obtainMessage(14,
                    Pair.create(seekStartPosition, seekTargetPosition))
                    .sendToTarget();
            player.seekTo(position);
        } else if (queueSize == 0) {
            pendingSeekPosition = position;
        }
    }

    @Override
    public void skip(int direction) {
        // The direction is a signed step from the current or playing index. If the target cannot
        // be played, the search continues forward or backward depending on the sign. Nothing
        // happens when the result equals the current index or is -1.
        if (direction == 0) return;  // no-op
        final boolean isActive = currentIndex != -1 && playbackState != 1;
        final int count = (isActive) ? currentIndex : queue.getPlayingIndex();
        int index = queue.getPositionAt(count + direction);
        if (!queue.isPlayableAt(index)) {
            if (direction > 0) {
                index = queue.getNextPlayableIndex(index);
            } else {
                index = queue.getPreviousPlayableIndex(index);
            }
        }
        if (index != count && index != -1) {
            // While the player is active, the jump is done inside the player. Otherwise only the
            // queue and the cached current item change, and listeners are told directly, because
            // no player callback will come.
            if (isActive) {
                savedPosition = getCurrentPosition();
                player.seekToDefaultPosition(index);
            } else {
                queue.seekTo(index);
                currentItemId = queue.getQueueIdAt(index);
                currentItem = queue.getQueueItem(index);
                eventHandler.obtainMessage(4, count, index)
                        .sendToTarget();
                eventHandler.obtainMessage(6,
                        queue.getAllItems()).sendToTarget();
            }
            pendingSeekPosition = -1;
        }
    }

    public void setPlaybackIndex(int targetIndex) {
        String.format("setPlaybackIndex: %d", targetIndex);
        final boolean isActive = currentIndex != -1 && playbackState != 1;
        final int count = (isActive) ? currentIndex : queue.getPlayingIndex();
        int index = queue.getPositionAt(targetIndex);
        if (!queue.isPlayableAt(index)) {
            // Unlike skip, the argument is the target index itself, so the search goes forward
            // or backward by where it lies from the current index.
            final int actual = targetIndex - count;
            if (actual > 0) {
                index = queue.getNextPlayableIndex(index);
            } else if (actual < 0) {
                index = queue.getPreviousPlayableIndex(index);
            }
        }
        if (index != count && index != -1) {
            if (isActive) {
                savedPosition = getCurrentPosition();
                player.seekToDefaultPosition(index);
            } else {
                queue.seekTo(index);
                currentItemId = queue.getQueueIdAt(index);
                currentItem = queue.getQueueItem(index);
                eventHandler.obtainMessage(4, count, index)
                        .sendToTarget();
                eventHandler.obtainMessage(6,
                        queue.getAllItems()).sendToTarget();
            }
            pendingSeekPosition = -1;
        }
    }

    @Override
    public void skipToItemWithId(long queueItemId) {
        final int index = queue.indexOfQueueId(queueItemId);
        if (index != -1) {
            setPlaybackIndex(index);
        }
    }

    @Override
    public void addQueueItems(PlaybackQueueItemProvider queueProvider, int startIndex) {
        queue.insertProvider(queueProvider, startIndex);
    }

    @Override
    public void removeItemWithId(long queueItemId) {
        queue.removeByQueueId(queueItemId);
    }

    @Override
    public void moveItemWithId(long startUid, long endUid, int continuationId) {
        queue.moveByQueueId(startUid, endUid, continuationId);
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        if (canSetRepeatMode()) {
            queue.setRepeatMode(repeatMode);
            player.setRepeatMode(toPlayerRepeatMode(repeatMode));
        }  // else ignore
    }

    @Override
    public void setShuffleMode(int shuffleMode) {
        if (canSetShuffleMode()) {
            queue.setShuffleMode(shuffleMode);
            player.setShuffleModeEnabled(shuffleMode == 1);
        }
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
        final Float floatVolume = this.volume;
        // The array is sized from the audio renderer count taken at construction. Each renderer of
        // type 1 gets message type 2 with the volume, so the count must match the renderers in the
        // loop.
        final PlayerMessage[] messages = new PlayerMessage[audioRendererCount];
        int index = 0;
        int count = renderers.length;
        for (int i = 0; i < count; ++i) {
            final Renderer renderer = renderers[i];
            if (renderer.getTrackType() == 1) {
                messages[index] = player.createMessage(renderer).setType(2).setPayload(floatVolume);
                index++;
            }
        }
        sendMessages(messages, false);
    }

    @Override
    public void setSurface(Surface surface) {
        final Renderer[] renderers = this.renderers;
        final int count = renderers.length;
        final PlayerMessage[] messages = new PlayerMessage[videoRendererCount];
        int index = 0;
        for (int i = 0; i < count; ++i) {
            final Renderer renderer = renderers[i];
            if (renderer.getTrackType() == 2) {
                messages[index] = player.createMessage(renderer).setType(1).setPayload(surface);
                index++;
            }
        }
        // Replacing one existing surface with a different one uses the blocking send, so
        // the old surface is no longer in use when this returns. A first surface, or the same
        // surface again, uses the asynchronous send.
        if (this.surface != null && this.surface != surface) {
            sendMessages(messages, true);
        } else {
            sendMessages(messages, false);
        }
        this.surface = surface;
    }

    @Override
    public void setCallbackHandler(ItemLoadRequest request, Handler handler) {
        // Pending message-17 deliveries on the old handler are removed first, so stale item lists
        // are not delivered to the new request. When no handler is given, the caller's looper is
        // used, or the event looper if the caller has none.
        final Handler listenerHandler = this.listenerHandler;
        if (listenerHandler != null) {
            listenerHandler.removeMessages(17);
        }
        callbackRequest = request;
        if (request == null) {
            this.listenerHandler = null;
        } else if (handler == null) {
            this.listenerHandler = (Looper.myLooper() == null) ?
                    new Handler(eventHandler.getLooper(), this) :
                    new Handler(Looper.myLooper(), this);
        } else {
            this.listenerHandler = new Handler(handler.getLooper(), this);
        }
    }

    @Override
    public void setRouteDescriptor(final OutputRoute descriptor) {
        MappingTrackSelector.MappedTrackInfo params = trackSelector.getCurrentMappedTrackInfo();
        if (params == null) {
            return;
        }
        // find the text renderer (track type 3)
        int rendererIndex = -1;
        // Looks for the first renderer of type 3. If none exists and a descriptor is given, the
        // method returns without changing anything.
        for (int i = 0; i < player.getRendererCount(); ++i) {
            if (3 == player.getRendererType(i)) {
                rendererIndex = i;
                break;
            }
        }
        if (descriptor != null) {
            descriptor.getType();
            final int trackId = descriptor.getTrackId();
            if (rendererIndex == -1) {
                return;
            }
            final TrackGroupArray groups = params.getTrackGroups(rendererIndex);
            final int trackGroupIndex = findTrackGroupIndex(groups, trackId);
            if (trackGroupIndex >= 0) {
                trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(rendererIndex, false)
                        .setSelectionOverride(rendererIndex, groups,
                        new DefaultTrackSelector.SelectionOverride(trackGroupIndex, 0)));
            }
        } else {
            // A null descriptor turns the type-3 renderer off. This runs even if the renderer
            // index is still -1.
            trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(rendererIndex, true));
        }
    }

    @Override
    public void setStreamingSource(final PlaybackCommand listener) {
        metadataListener = listener;
    }

    @Override
    public void removeItemAt(int index) {
        final int current = (currentIndex != -1) ? currentIndex : queue.getPlayingIndex();
        queue.moveItem(current, index);
    }

    /**
     * Track ids are parsed from each format's id string; a missing or non-numeric id matches no
     * route, as in createOutputRoute. The method returns the index of the first matching group,
     * or -1 when none matches.
     */
    private int findTrackGroupIndex(final TrackGroupArray groups, final int trackId) {
        for (int i = 0; i < groups.length; ++i) {
            final TrackGroup group = groups.get(i);
            for (int j = 0; j < group.length; ++j) {
                try {
                    if (trackId == Integer.parseInt(group.getFormat(j).id)) {
                        return i;
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
        return -1;
    }

    @Override
    public void populatePlayActivityEvent(PlayActivityEventBuilder builder, int mode) {
        queue.populateReport(builder, mode);
    }

    @Override
    public int getPlaybackState() {
        return toPlaybackStateCode(playbackState, playWhenReady);
    }

    @Override
    public long getCurrentPosition() {
        // Returns -1 when there is no timeline or the stream is live, and also when the player
        // reports the C.TIME_UNSET sentinel, Long.MIN_VALUE + 1. An IndexOutOfBoundsException from
        // the player is treated the same way.
        if (queueSize == 0) return -1L;
        if (isLive) return -1L;
        try {
            final long value = readPlayer(player::getCurrentPosition, C.TIME_UNSET);
            if (value != C.TIME_UNSET) {
                return value;
            }
        } catch (IndexOutOfBoundsException e) {
        }
        return -1L;
    }

    @Override
    public long getBufferedPosition() {
        if (queueSize == 0) return -1L;
        if (isLive) return -1L;
        try {
            final long value = readPlayer(player::getBufferedPosition, C.TIME_UNSET);
            if (value != C.TIME_UNSET) {
                return value;
            }
        } catch (IndexOutOfBoundsException e) {
        }
        return -1L;
    }

    /**
     * Uses the player's duration if it is known. If the duration is unset or the player throws,
     * the duration of the current item's metadata is used instead, and -1 is returned when there
     * is no current item.
     */
    @Override
    public long getDuration() {
        if (currentIndex < 0) return -1L;
        if (isLive) return -1L;
        try {
            final long pos = (queueSize > 0) ? readPlayer(player::getDuration, C.TIME_UNSET) : C.TIME_UNSET;
            if (pos == C.TIME_UNSET) {
                final PlayerQueueItem item = getCurrentItem();
                return (item != null) ? item.getItem().getDuration() : -1L;
            }
            return pos;
        } catch (IndexOutOfBoundsException e) {
            final PlayerQueueItem item = getCurrentItem();
            return (item != null) ?  item.getItem().getDuration() : -1L;
        }
    }

    @Override
    public PlayerQueueItem getCurrentItem() {
        return currentItem;
    }

    @Override
    public String getCurrentContainerStoreId() {
        return queue.getStoreIdAt(currentIndex);
    }

    @Override
    public int getCurrentContainerType() {
        return queue.getContainerTypeAt(currentIndex);
    }

    @Override
    public int getCurrentContainerIndex() {
        return queue.getItemIndexAt(currentIndex);
    }

    @Override
    public int getPlaybackQueueIndex() {
        return currentIndex;
    }

    @Override
    public int getPlaybackQueueItemCount() {
        return queueSize;
    }

    @Override
    public PlayerQueueItem getItemAt(int index) {
        return queue.getQueueItem(index);
    }

    @Override
    public List<PlayerQueueItem> getQueueItems() {
        return queue.getAllItems();
    }

    @Override
    public float getPlaybackRate() {
        if (queueSize == 0) return 0.0f;
        if ((playbackState == 3 ||
                playbackState == 2) && playWhenReady) {
            return readPlayer(() -> player.getPlaybackParameters().speed, 0.0f);
        } else {
            return 0.0f;
        }
    }

    @Override
    public boolean isBuffering() {
        return playbackState == 2;
    }

    @Override
    public boolean isLiveStream() {
        return isLive;
    }

    @Override
    public int getRepeatMode() {
        return queue.getRepeatMode();
    }

    @Override
    public int getShuffleMode() {
        return queue.getShuffleMode();
    }

    @Override
    public int getNextItemIndex() {
        if (currentIndex != -1) {
            return queue.getNextPlayableIndex(currentIndex);
        }
        return queue.getNextPlayableIndex(queue.getPlayingIndex());
    }

    @Override
    public int getPreviousItemIndex() {
        if (currentIndex != -1) {
            return queue.getPreviousPlayableIndex(currentIndex);
        }
        return queue.getPreviousPlayableIndex(queue.getPlayingIndex());
    }

    @Override
    public boolean canSeek() {
        return hasPlayableTimeline && !isLive;
    }

    @Override
    public boolean canSetRepeatMode() {
        return queue.canSetRepeatMode();
    }

    @Override
    public boolean canSetShuffleMode() {
        return queue.canSetShuffleMode();
    }

    @Override
    public boolean canAddQueueItems(int index) {
        return queue.isIndexValid(index);
    }

    @Override
    public boolean canSkipToQueueItem() {
        return true;
    }

    @Override
    public boolean canEditPlaybackQueue() {
        return queue.isEditable();
    }

    // Implementation of PlaybackPlayer
    @Override
    public void addListener(PlaybackListener listener) {
        listeners.add(listener);
    }

    /**
     * The position is stored and the item announced before the player is stopped and released.
     * Pending events are then removed so that no listener runs after release.
     */
    @Override
    public void release() {
        savedPosition = getCurrentPosition();
        if (currentItemId != -1 && canSeek()) {
            PlaybackPropertiesStore.save(host, currentItemId, savedPosition);
        }
        postItemChanged(currentItem);
        player.stop();
        player.release();

        rendererSelector.release();
        queue.releaseQueue();
        resourceManager.release();
        eventHandler.removeCallbacksAndMessages(null);

        AudioSessionManager.getInstance();
    }

    @Override
    public void onQueueUpdated(PlaybackQueue playbackQueue) {
        // no-op
    }

    /**
     * The index is updated before queueSize and the flags are refreshed. Readiness is posted only
     * when the timeline has windows and there is a current item.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        String.format(
                "onTimelineChanged: windowCount = %d, periodCount = %d",
                timeline.getWindowCount(), timeline.getPeriodCount());
        updateCurrentIndex(timeline, -1);

        queueSize = timeline.getWindowCount();
        hasPlayableTimeline = !timeline.isEmpty() && player.isCurrentMediaItemSeekable();
        isLive = !timeline.isEmpty() && player.isCurrentMediaItemDynamic();
        if (queueSize != 0 && currentItem != null) {
            eventHandler.obtainMessage(2).sendToTarget();
        }
    }

    /**
     * savedPosition only moves forward here, so it holds the furthest position seen for the
     * current item.
     */
    @Override
    public void onTracksChanged(Tracks tracks) {
        final long position = getCurrentPosition();
        if (position > savedPosition) {
            savedPosition = position;
        }
        updateAvailableTracks();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        String.format(
                "onPlayerStateChanged: playWhenReady = %b, state = %s",
                playWhenReady, describeState(playbackState));
        if (playWhenReady && playbackState == 3) {
            lastError = null;
        }
        // An item's own timeline reaches the player inside the queue's timeline, which reads it live,
        // so the player finds no change to report: the timeline facts are read again once ready.
        if (playbackState == 3 && this.playbackState != 3) {
            onTimelineChanged(player.getCurrentTimeline(), Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE);
        }
        // Nothing is done unless the flag or the state actually differs from the stored pair. The
        // stored pair is overwritten only at the end of this block, so every comparison inside it
        // still sees the previous values.
        if (this.playWhenReady != playWhenReady
                || this.playbackState != playbackState) {
            // An ended state records the position and announces the finished item before the
            // player is stopped. The state check inside this branch keeps a flag-only change while
            // already ended from repeating that work.
            if (playbackState == 4) {
                if (this.playbackState != playbackState) {
                    savedPosition = getCurrentPosition();
                    postItemChanged(currentItem);
                    // The position is cleared right after postItemChanged has copied it into the
                    // message, so a later item-changed event cannot reuse this item's position.
                    savedPosition = -1L;
                    player.stop();
                }
            } else {
                final int oldState = toPlaybackStateCode(this.playbackState, this.playWhenReady);
                final int newState = toPlaybackStateCode(playbackState, playWhenReady);
                if (oldState != newState) {
                    eventHandler.obtainMessage(1, oldState, newState)
                            .sendToTarget();
                }

                // A buffering event is raised only when entering or leaving state 2, never between
                // two other states. Its first argument is 1 on entry and 0 on exit.
                if ((this.playbackState == 2
                        || playbackState == 2)
                        && this.playbackState != playbackState) {
                    final int buffering = (playbackState == 2) ? 1 : 0;
                    eventHandler.obtainMessage(5, buffering, 0).sendToTarget();
                }

                // Going idle drops the cached timeline facts so that the position getters return
                // -1 until a new timeline arrives. Message 18 is sent only for a move from ended
                // to idle, and its handler then tries the next item.
                if (playbackState == 1) {
                    queueSize = 0;
                    hasPlayableTimeline = false;
                    isLive = false;
                    if (this.playbackState == 4) {
                        eventHandler.sendEmptyMessage(18);
                    }
                }
            }
            this.playWhenReady = playWhenReady;
            this.playbackState = playbackState;
        }
    }

    @Override
    public void onPlayerError(PlaybackException playbackError) {
        final ExoPlaybackException error = (ExoPlaybackException) playbackError;
        // The player has stopped by now but tells its listeners so only after this call; the
        // skip below needs the engine to know it first.
        onPlayerStateChanged(player.getPlayWhenReady(), player.getPlaybackState());
        int type = 1;
        Exception ex = null;
        switch (error.type) {
            case 0:
                ex = error.getSourceException();
                // If a BehindLiveWindowException appears anywhere in the cause chain while
                // play is requested, playback is rebuilt at the current index. The method returns
                // early here, so no error event is posted and lastError is left unchanged.
                if (hasBehindLiveWindowCause(ex) && playWhenReady) {
                    shouldAutoPlay = true;
                    startPlaybackAtIndex();
                    return;
                }
                // A source error caused by NetworkUnavailableException leaves the item in place.
                // Any other source error, including one with no exception, skips to the next
                // playable item.
                if (ex == null || !(ex instanceof NetworkUnavailableException)) {
                    eventHandler.post(this::skipFailedItem);
                }
                break;
            case 1:
                ex = error.getRendererException();
                // A PlaybackStateException posts message 19, whose handler refreshes the asset
                // request sink. Renderer errors of every kind evict the current media item from
                // the cache and then skip the failed item.
                if (ex instanceof PlaybackStateException) {
                    eventHandler.obtainMessage(19, ex.getMessage())
                            .sendToTarget();
                    type = 2;
                } else {
                    if (ex instanceof DecoderException) {
                        ((DecoderException) ex).getDiagnosticInfo();
                    }
                    type = 0;
                }
                PlayerQueueItem item = getCurrentItem();
                if (item != null) {
                    PlayerMediaItem mediaItem = item.getItem();
                    queueCache.evict(mediaItem);
                    mediaItem.getTitle();
                }
                eventHandler.post(this::skipFailedItem);
                break;
            case 2:
                ex = error.getUnexpectedException();
                type = 0;
                break;
        }
        // The error is reported only if its message differs from the last one reported, which
        // stops a repeating failure from flooding listeners. lastError is cleared when playback
        // reaches ready with play requested, and when an item is added.
        if (ex != null
                && (lastError == null
                || !Objects.equals(lastError.getMessage(), ex.getMessage()))) {
            eventHandler.obtainMessage(3,
                    new MediaPlayerException(type, ex)).sendToTarget();
            lastError = ex;
        }
    }

    @Override
    public void onPositionDiscontinuity(int periodIndex) {
        String.format("onPositionDiscontinuity: %d", periodIndex);
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        // An item that played to its end is announced with the last position it reached, which
        // the player reports only here.
        if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
            savedPosition = oldPosition.positionMs;
        }
        updateCurrentIndex(player.getCurrentTimeline(), reason);
        // A seek reports its end here.
        if (reason != Player.DISCONTINUITY_REASON_SEEK) return;
        if (seekTargetPosition != -1) {
            eventHandler.obtainMessage(15,
                    Pair.create(seekStartPosition, seekTargetPosition)).sendToTarget();
        }
        pendingSeekPosition = -1;
        seekStartPosition = -1;
        seekTargetPosition = -1;
    }

    @Override
    public void onItemAdded(PlaybackQueue queue, int position) {
        savedPosition = getCurrentPosition();
        postItemChanged(currentItem);
        startPlaybackAtIndex();
        eventHandler.obtainMessage(6, queue.getAllItems())
                .sendToTarget();
        lastError = null;
    }

    /**
     * When the queue becomes empty, the player is stopped and the index reset. Reason 7 only
     * records the id and reapplies autoplay. Other reasons jump the player only to a different
     * item whose index is inside the current timeline.
     */
    @Override
    public void onPlaybackIndexChanged(PlaybackQueue queue, int reason) {
        final int index = queue.getPlayingIndex();
        final long queueId = queue.getQueueIdAt(index);
        if (index == -1) {
            currentItem = null;
            player.stop();
            updateCurrentIndex(Timeline.EMPTY, -1);
        } else if (reason == 7) {
            currentItemId = queueId;
            player.setPlayWhenReady(shouldAutoPlay);
        } else {
            if (queueId != currentItemId && index >= 0 && index < queueSize) {
                player.seekToDefaultPosition(index);
            }
        }
        // An edit before the playing item, or a shuffle, moves it to this index.
        if (queueId == currentItemId) currentIndex = index;
        eventHandler.obtainMessage(6,
                queue.getAllItems()).sendToTarget();
    }

    @Override
    public void onRangeMoved(PlaybackQueue queue, int x, int y, int majorIndex) {
        eventHandler.obtainMessage(7, x, y, majorIndex)
                .sendToTarget();
    }

    @Override
    public void onItemRemoved(PlaybackQueue queue, int index) {
        eventHandler.obtainMessage(8, index, 0)
                .sendToTarget();
    }

    @Override
    public void onIndexAdvanced(PlaybackQueue queue, int repeatMode) {
        eventHandler.obtainMessage(9, repeatMode, 0)
                .sendToTarget();
    }

    @Override
    public void onItemPlayed(PlaybackQueue queue, PlayerQueueItem item) {
        if (item.getPlaybackQueueId() == currentItemId) {
            eventHandler.obtainMessage(12, item).sendToTarget();
        }
    }

    @Override
    public void onProviderFailed(PlaybackQueue queue,  PlaybackQueueItemProvider provider, Exception e) {
        eventHandler.obtainMessage(3,
                new MediaPlayerException(3, e)).sendToTarget();
    }

    @Override
    public void onError(PlaybackQueue queue, Exception e) {
        eventHandler.obtainMessage(3,
                new MediaPlayerException(3, e)).sendToTarget();
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        onVideoSizeChanged(videoSize.width, videoSize.height, videoSize.unappliedRotationDegrees,
                videoSize.pixelWidthHeightRatio);
    }

    private void onVideoSizeChanged(int width, int height,
                  int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Repeated reports of the same size are ignored, even when the pixel ratio alone has
        // changed.
        if (width == this.videoWidth && this.videoHeight == height) {
            return;
        }
        videoWidth = width;
        videoHeight = height;
        pixelRatio = pixelWidthHeightRatio;
        eventHandler.obtainMessage(13,
                width, height, pixelWidthHeightRatio).sendToTarget();
    }

    @Override
    public void onVideoDisabled(DecoderCounters event) {
        onVideoSizeChanged(0, 0, 0, 1.0F);
    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
    }

    @Override
    public void onTracksChanged(List<TrackMetadata> data) {
        eventHandler.obtainMessage(11, data).sendToTarget();
    }

    @Override
    public void onItemsReady(List<Object> newComponents) {
        // listenerHandler is non-null whenever callbackRequest is set, because setCallbackHandler
        // assigns both together.
        if (callbackRequest != null) {
            listenerHandler.obtainMessage(17, newComponents)
                    .sendToTarget();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                for (final PlaybackListener listener : listeners) {
                    listener.onPlaybackStateChanged(this, msg.arg1, msg.arg2);
                }
                return true;
            case 2:
                for (final PlaybackListener listener : listeners) {
                    listener.onPlaybackStateUpdated(this);
                }
                return true;
            case 3:
                final MediaPlayerException exception =
                        (MediaPlayerException) msg.obj;
                for (final PlaybackListener listener : listeners) {
                    listener.onError(this, exception);
                }
                // After listeners are told, a StopPlaybackException also skips the current item.
                if (exception.getCause() instanceof StopPlaybackException) {
                    stop();
                }
                return true;
            case 4:
                for (final PlaybackListener listener : listeners) {
                    listener.onPlaybackIndexChanged(this, msg.arg1, msg.arg2);
                }
                return true;
            case 5:
                for (final PlaybackListener listener : listeners) {
                    listener.onBufferingStateChanged(this, msg.arg1 == 1);
                }
                return true;
            case 6:
                final List<PlayerQueueItem> queueItems = (List<PlayerQueueItem>) msg.obj;
                for (final PlaybackListener listener : listeners) {
                    listener.onQueueChanged(this, queueItems);
                }
                return true;
            case 7:
                for (final PlaybackListener listener : listeners) {
                    listener.onPlaybackQueueItemsAdded(this, (int) msg.obj, msg.arg1, msg.arg2);
                }
                return true;
            case 8:
                for (final PlaybackListener listener : listeners) {
                    listener.onRepeatModeChanged(this, msg.arg1);
                }
                return true;
            case 9:
                for (final PlaybackListener listener : listeners) {
                    listener.onShuffleModeChanged(this, msg.arg1);
                }
                return true;
            case 10:
                for (final PlaybackListener listener : listeners) {
                    listener.onItemEnded(this,  (PlayerQueueItem) msg.obj, MessageLongs.getLong(msg));
                }
                return true;
            case 11:
                final List<TrackMetadata> metadata = (List<TrackMetadata>) msg.obj;
                for (final PlaybackListener listener : listeners) {
                    listener.onQueueReordered(this, metadata);
                }
                return true;
            case 12:
                for (final PlaybackListener listener : listeners) {
                    listener.onMetadataUpdated(this, (PlayerQueueItem) msg.obj);
                }
                return true;
            case 13:
                for (final PlaybackListener listener : listeners) {
                    listener.onPlaybackSpeedChanged(this, msg.arg1, msg.arg2, (float) msg.obj);
                }
                return true;
            case 14:
                final Pair<Long, Long> progress = (Pair<Long, Long>) msg.obj;
                for (final PlaybackListener listener : listeners) {
                    listener.onProgress(this, progress.first, progress.second);
                }
                return true;
            case 15:
                final Pair<Long, Long> positionChange = (Pair<Long, Long>) msg.obj;
                for (final PlaybackListener listener : listeners) {
                    listener.onPositionSynced(this, positionChange.first, positionChange.second);
                }
                return true;
            case 16:
                final Set<OutputRoute> routes = (Set<OutputRoute>) msg.obj;
                for (final PlaybackListener listener : listeners) {
                    listener.onOutputRoutesChanged(this, routes);
                }
                return true;
            case 17:
                if (callbackRequest != null) {
                    final Object items = msg.obj;
                }
                return true;
            case 18:
                playNextAfterError();
                return true;
            case 19:
                final String errorMessage = (String) msg.obj;
                assetRequester.refresh();
                return true;
            default:
                return false;
        }
    }

    // Helpers
    private void startPlaybackAtIndex() {
        final int index = queue.getPlayingIndex();
        // The video size is first reset to 0x0 with a pixel ratio of 1. This is ignored if the
        // stored size is already 0x0.
        onVideoSizeChanged(0, 0, 0, 1.0F);
        // An index of -1 means nothing is left to play. The player is stopped only when it is not
        // already idle (state 1), which avoids a second stop and a second index event.
        if (index == -1) {
            currentItem = null;
            if (playbackState != 1) {
                player.stop();
                updateCurrentIndex(Timeline.EMPTY, -1);
            }
        } else {
            // The timeline facts are cleared before the new source is set, so the getters report
            // -1 until the timeline callback fills them in again.
            queueSize = 0;
            hasPlayableTimeline = false;
            isLive = false;
            final PlaylistMediaSource source = new PlaylistMediaSource(queue, sourceFactory,
                    queueCache, mediaSourceProvider, assetRequester, metadataListener, host, player, loadControl);
            // The old timeline is reported empty before the new source, so the current index goes
            // to -1 and comes back with the new source's item.
            updateCurrentIndex(Timeline.EMPTY, -1);
            // The play flag comes first, so the buffering state that prepare reports carries it.
            player.setPlayWhenReady(shouldAutoPlay);
            // The source starts at the index, so the player never reports another item first.
            player.setMediaSources(Collections.singletonList(source), index, C.TIME_UNSET);
            player.prepare();
            // Starting positions are chosen in priority order: a pending seek first, then a saved
            // resume position, then a plain jump to the index. Only the resume position is
            // consumed here, but pendingSeekPosition is cleared at the end whichever path runs.
            if (pendingSeekPosition != -1) {
                seekStartPosition = player.getCurrentPosition();
                seekTargetPosition = pendingSeekPosition;
                eventHandler.obtainMessage(14,
                        Pair.create(seekStartPosition, seekTargetPosition)).sendToTarget();
                player.seekTo(index, pendingSeekPosition);
            } else if (resumePosition != -1) {
                player.seekTo(index, resumePosition);
                resumePosition = -1;
            } else if (index > 0) {
                player.seekToDefaultPosition(index);
            }
        }
        pendingSeekPosition = -1;
    }

    /**
     * An empty timeline forces the index to -1; otherwise the player's current window index is
     * used. A reason of 0 forces a refresh even when the index has not changed.
     */
    private void updateCurrentIndex(Timeline timeline, int reason) {
        applyCurrentIndex((timeline != null && timeline.isEmpty()) ?
                        -1 : player.getCurrentMediaItemIndex(),
                reason == 0);
    }

    /**
     * The old item is announced before currentIndex changes, because postItemChanged needs the
     * outgoing index. No item is announced when moving to -1.
     */
    private void applyCurrentIndex(int newIndex, boolean required) {
        if (currentIndex != newIndex || required) {
            final int oldIndex = currentIndex;
            if (newIndex != -1) {
                postItemChanged(queue.getQueueItem(oldIndex));
            }
            currentIndex = newIndex;
            queue.seekTo(currentIndex);
            currentItemId = queue.getQueueIdAt(currentIndex);
            currentItem = queue.getQueueItem(currentIndex);
            eventHandler.obtainMessage(4, oldIndex, currentIndex)
                    .sendToTarget();
            eventHandler.obtainMessage(6, queue.getAllItems())
                    .sendToTarget();
            // The saved position is reset after the switch, so the next item-changed event does
            // not carry the previous item's position.
            savedPosition = -1L;
        }
    }

    /**
     * Message 10 carries the item as its object and savedPosition as a long field. The position
     * must be set before this is called, since its value is read at this moment.
     */
    private void postItemChanged(final PlayerQueueItem item) {
        if (item != null) {
            final Message m = eventHandler.obtainMessage(10, item);
            MessageLongs.putLong(m, savedPosition);
            m.sendToTarget();
        }
    }

    /**
     * If the queue has a playable item, playback moves to the first one and rebuilds without
     * autoplay. Otherwise the current index is cleared.
     */
    private void playNextAfterError() {
        final int index = queue.getFirstPlayableIndex();
        if (index != -1) {
            queue.seekTo(index);
            shouldAutoPlay = false;
            startPlaybackAtIndex();
        } else {
            updateCurrentIndex(Timeline.EMPTY, -1);
        }
    }

    /**
     * Only track types 1 to 3 produce a route. Text formats become code 3 when they are
     * CEA-608/708 captions and code 4 otherwise. A missing or non-numeric format id gives null
     * rather than throwing.
     */
    private static OutputRoute createOutputRoute(final int type, final Format format) {
        int formatType = -1;
        if (type == 1) formatType = 1;
        else if (type == 2) formatType = 2;
        else if (type == 3) {
            final String mimetype = format.sampleMimeType;
            if ("application/cea-608".equals(mimetype)
                    || "application/cea-708".equals(mimetype)
                    || "application/x-mp4-cea-608".equals(mimetype)) {
                formatType = 3;
            } else {
                formatType = 4;
            }
        }
        if (formatType == -1) return null;
        try {
            int code = Integer.parseInt(format.id);
            return new OutputRoute(formatType, code, format.language);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The set is rebuilt under its own lock, but the same live set object is then posted, so
     * listeners see any later rebuild rather than a snapshot.
     */
    private void updateAvailableTracks() {
        synchronized (outputRoutes) {
            outputRoutes.clear();
            final MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo != null) {
                for (int i = 0; i < mappedTrackInfo.getRendererCount(); ++i) {
                    final int type = player.getRendererType(i);
                    if (type == 3) {
                        final TrackGroupArray groups = mappedTrackInfo.getTrackGroups(i);
                        for (int j = 0; j < groups.length; ++j) {
                            final TrackGroup group = groups.get(j);
                            for (int k = 0; k < group.length; ++k) {
                                final Format format = group.getFormat(k);
                                final OutputRoute route =
                                        PlaybackEngine.createOutputRoute(type, format);
                                if (route != null) {
                                    outputRoutes.add(route);
                                }
                            }
                        }
                    }
                }
            }
        }
        eventHandler.obtainMessage(16, outputRoutes).sendToTarget();
    }

    private static int countAudioRenderers(final Renderer[] renderers) {
        int count = 0;
        for (final Renderer renderer : renderers) {
            if (renderer.getTrackType() == 1) {
                count++;
            }
        }
        return count;
    }

    private static int countVideoRenderers(final Renderer[] renderers) {
        int count = 0;
        for (final Renderer renderer : renderers) {
            if (renderer.getTrackType() == 2) {
                count++;
            }
        }
        return count;
    }

    private static ExoPlayer createPlayer(final Context context, final Renderer[] renderers,
                                    final Looper looper,
                                    DefaultTrackSelector selector,
                                    LoadControl loadControl) {

        return new ExoPlayer.Builder(context, (handler, video, audio, text, metadata) -> renderers)
                .setTrackSelector(selector).setLoadControl(loadControl).setLooper(looper).build();
    }

    /**
     * The player keeps its state on its application looper, so it is read there: from another
     * thread the read waits for its turn, and gives the fallback once that looper has ended.
     */
    private <T> T readPlayer(final Callable<T> read, final T fallback) {
        final Looper looper = player.getApplicationLooper();
        final FutureTask<T> task = new FutureTask<>(read);
        if (looper == Looper.myLooper()) {
            task.run();
        } else if (!eventHandler.post(task)) {
            return fallback;
        }
        while (true) {
            try {
                return task.get(10, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                if (!looper.getThread().isAlive()) {
                    return fallback;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return fallback;
            } catch (ExecutionException e) {
                throw (RuntimeException) e.getCause();
            }
        }
    }

    private static void sendMessages(final PlayerMessage[] messages, final boolean blocking) {
        for (final PlayerMessage message : messages) {
            message.send();
            try {
                if (blocking) {
                    message.blockUntilDelivered();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static Renderer[] createRenderers(final Context context, final Handler handler,
                                       final AudioRendererEventListener listener,
                                       final VideoRendererEventListener videoListener,
                                       final MetadataOutput metadataOutput,
                                       final TextOutput textOutput,
                                       final UUID session) {
        final MediaCodecSelector selector = MediaCodecSelector.DEFAULT;
        final MediaCodecAudioRenderer audioRenderer =
                new MediaCodecAudioRenderer(context, selector, handler, listener);
        final VideoRenderer videoRenderer = new VideoRenderer(context, selector, 0L, handler, videoListener, -1);
        return new Renderer[]{
                AudioSessionManager.getInstance()
                        .getSessionById(session)
                        .getAudioRenderer(handler, listener, context),
                audioRenderer,
                videoRenderer,
                new MetadataRenderer(metadataOutput, handler.getLooper()),
                new TextRenderer(textOutput, handler.getLooper())
        };
    }

    /**
     * Walks the whole cause chain. A null throwable gives false.
     */
    private static boolean hasBehindLiveWindowCause(Throwable e) {
        while (e != null) {
            if (e instanceof BehindLiveWindowException) return true;
            e = e.getCause();
        }
        return false;
    }

    @Override
    public void onAcquireLeaseFailed(int code, String storeId) {
        switch (code) {
            // Only lease failure code 3770 is reported, as a type-6 error tagged with the item id.
            // All other codes are ignored.
            case 3770:
                final MediaPlayerException exception
                        = new MediaPlayerException(6,
                        new LeaseException("ERROR " + code
                                + " acquiring playback lease code: for item " + storeId, code));
                exception.addInfo("itemId", storeId);
                eventHandler.obtainMessage(3, exception).sendToTarget();
                break;
        }
    }

    /**
     * Skips forward one playable step and rebuilds playback with autoplay, but only when
     * getNextItemIndex does not return -1. It runs once the player has told all its listeners of
     * the error, so that the new source's timeline reaches the engine before the player loads it.
     */
    private void skipFailedItem() {
        if (getNextItemIndex() != -1) {
            skip(1);
            shouldAutoPlay = true;
            startPlaybackAtIndex();
        }
    }

    /**
     * Collapses the player's state and play flag into a three-value code: 0 for idle or unknown, 1
     * when states 2, 3 or 4 are paired with play-when-ready, and 2 when they are not. For example,
     * state 3 with play-when-ready false gives 2. Listeners are told only when this code changes,
     * so two player states that map to the same code raise no event.
     */
    private static int toPlaybackStateCode(final int playbackState,
                                           final boolean playWhenReady) {
        switch (playbackState) {
            case 2:
            case 3:
            case 4:
                return playWhenReady ? 1 : 2;
            default:
                return 0;
        }
    }

    private static int toPlayerRepeatMode(final int repeatMode) {
        switch (repeatMode) {
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return 0;
        }
    }

    private static String describeState(final int state) {
        switch (state) {
            case 2:
                return "BUFFERING";
            case 4:
                return "ENDED";
            case 3:
                return "READY";
            case 1:
                return "IDLE";
            default:
                return "";
        }
    }
}
