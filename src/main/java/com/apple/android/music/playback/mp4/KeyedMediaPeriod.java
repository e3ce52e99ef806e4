/*
 * Stands in for a queue item's period until its asset is known. Once the player wants to play, it
 * asks the provider for the asset, builds an HLS source over a DRM data source from the returned
 * URLs, and forwards MediaPeriod calls to the inner period that source creates. It listens to the
 * player to catch the first play of its own period, and uses player messages to move that request
 * onto the playback thread. A prefetch gate may hold back loading ahead of the playing period. The
 * start and release flags are atomics because the application looper and the playback thread both
 * set them.
 */
package com.apple.android.music.playback.mp4;

import android.net.Uri;
import android.os.Handler;

import com.apple.android.music.playback.core.PlayerEnvironment;
import com.apple.android.music.playback.core.upstream.DrmDataSource;
import com.apple.android.music.playback.model.AssetInfo;
import com.apple.android.music.playback.model.MediaPlaybackException;
import com.apple.android.music.playback.model.PlayerMediaItem;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.PlayerId;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

final class KeyedMediaPeriod implements PlayerMessage.Target, MediaPeriod, MediaPeriod.Callback,
        MediaSource.MediaSourceCaller, Player.Listener, SourceListener {

    /**
     * The inner HLS source is asked for its one period with uid 0, apart from this period's own
     * id.
     */
    private static final MediaSource.MediaPeriodId EMPTY_PERIOD_ID = new MediaSource.MediaPeriodId(0);

    private final String cacheKey;
    private final PlayerMediaItem item;
    private final PlayerEnvironment environment;
    private final ExoPlayer player;
    private final MediaSource.MediaSourceCaller sourceListener;
    /**
     * Its periodUid is cast to Integer and compared with the player's current period index, so it
     * must carry the queue index.
     */
    private final MediaSource.MediaPeriodId periodId;
    private final Allocator allocator;
    private final AssetRequestCallback loadController;
    private final MediaSourceProvider playbackCallback;
    private final PrefetchGate prefetchGate;
    /**
     * Set once prepare has requested the asset.
     */
    private final AtomicBoolean prepared;
    /**
     * Guards the single asset request: whichever of prepare, a first play or source creation sets
     * it first wins.
     */
    private final AtomicBoolean started;
    /**
     * Once set, player state changes are ignored for this period.
     */
    private final AtomicBoolean released;
    /**
     * Last play-when-ready value seen, used to react only to changes.
     */
    private final AtomicBoolean ready;
    private long positionUs;
    private MediaSource upstreamSource;
    private Uri manifestUri;
    private boolean secure;
    /**
     * True while the prefetch gate has refused loading and the player still has to be asked to
     * continue.
     */
    private boolean heldBack;
    private Uri keyServerUri;
    private Uri keyCertUri;
    private MediaPeriod period;
    private MediaPeriod.Callback callback;
    /**
     * Set by a failed asset lookup and rethrown from maybeThrowPrepareError.
     */
    private IOException loadError;

    KeyedMediaPeriod(PlayerMediaItem item, String cacheKey, PlayerEnvironment environment,
                     ExoPlayer player, MediaSource.MediaSourceCaller sourceListener, MediaSource.MediaPeriodId periodId,
                     Allocator allocator, AssetRequestCallback loadController,
                     MediaSourceProvider playbackCallback, PrefetchGate prefetchGate) {
        this.item = item;
        this.cacheKey = cacheKey;
        this.environment = environment;
        this.player = player;
        this.sourceListener = sourceListener;
        this.periodId = periodId;
        this.allocator = allocator;
        this.loadController = loadController;
        this.playbackCallback = playbackCallback;
        this.prefetchGate = prefetchGate;
        this.prepared = new AtomicBoolean(false);
        this.started = new AtomicBoolean(false);
        this.released = new AtomicBoolean(false);
        this.ready = new AtomicBoolean(false);
        this.secure = false;
        // The listener registered here is removed in release.
        player.addListener(this);
    }

    @Override
    public void prepare(MediaPeriod.Callback callback, long positionUs) {
        getClass().getSimpleName();
        this.callback = callback;
        this.positionUs = positionUs;
        // The player is read on its application looper; the asset is requested back on this
        // thread, which its source is prepared on.
        Handler playbackThread = Util.createHandlerForCurrentLooper();
        new Handler(player.getApplicationLooper()).post(() -> {
            ready.set(player.getPlayWhenReady());
            // The asset is requested once: here, or by the first start if that came first.
            if (ready.get() && started.compareAndSet(false, true)) {
                prepared.set(true);
                // Reload is true when this period is the player's current one or the timeline is
                // still empty; for example with current index 3, a period for index 3 passes true
                // and one for index 4 passes false. Without play-when-ready nothing is requested
                // here, and the first play in onPlayerStateChanged requests it instead.
                boolean reload = player.getCurrentPeriodIndex() == (Integer) periodId.periodUid || player.getCurrentTimeline().isEmpty();
                playbackThread.post(() -> playbackCallback.requestAsset(item, this, reload));
            }
        });
    }

    @Override
    public void maybeThrowPrepareError() throws IOException {
        // The lookup failure is reported first, so it surfaces even though no inner period was
        // ever created.
        if (loadError != null) {
            throw loadError;
        }
        if (period != null) {
            period.maybeThrowPrepareError();
        }
    }

    /**
     * These calls go straight to the inner period, which exists by then because the player only
     * asks for tracks after onPrepared, which only follows its creation.
     */
    @Override
    public TrackGroupArray getTrackGroups() {
        return period.getTrackGroups();
    }

    @Override
    public long selectTracks(ExoTrackSelection[] selections, boolean[] mayRetainStreamFlags,
                  SampleStream[] streams, boolean[] streamResetFlags, long positionUs) {
        return period.selectTracks(selections, mayRetainStreamFlags,
                streams, streamResetFlags, positionUs);
    }

    @Override
    public void discardBuffer(long positionUs, boolean toKeyframe) {
        period.discardBuffer(positionUs, toKeyframe);
    }

    @Override
    public long readDiscontinuity() {
        return period.readDiscontinuity();
    }

    @Override
    public long seekToUs(long positionUs) {
        return period.seekToUs(positionUs);
    }

    @Override
    public long getBufferedPositionUs() {
        return period.getBufferedPositionUs();
    }

    @Override
    public long getNextLoadPositionUs() {
        // A load held back counts as done, so the player does not wait on it to play.
        return heldBack ? C.TIME_END_OF_SOURCE : period.getNextLoadPositionUs();
    }

    @Override
    public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
        return period.getAdjustedSeekPositionUs(positionUs, seekParameters);
    }

    @Override
    public void reevaluateBuffer(long positionUs) {
        period.reevaluateBuffer(positionUs);
        // A load the prefetch gate held back goes on once the period plays; the player asks for
        // it again only when told to.
        if (heldBack && positionUs >= 0 && callback != null) {
            heldBack = false;
            callback.onContinueLoadingRequested(this);
        }
    }

    @Override
    public boolean continueLoading(long positionUs) {
        // The player asks while the period prepares too, before the inner period exists. Before
        // its start the period is loading ahead of the playing one, which the prefetch gate allows
        // or holds back.
        if (period != null && positionUs < 0 && !prefetchGate.shouldPrefetch(periodId, this)) {
            heldBack = true;
            return false;
        }
        return period != null && period.continueLoading(positionUs);
    }

    @Override
    public boolean isLoading() {
        // Reports not loading whatever the inner period is doing.
        return false;
    }

    /**
     * Inner period events are passed on as this period, so the player only ever sees the wrapper.
     */
    @Override
    public void onPrepared(MediaPeriod period) {
        if (callback != null) {
            callback.onPrepared(this);
        }
    }

    @Override
    public void onContinueLoadingRequested(MediaPeriod period) {
        if (callback != null) {
            callback.onContinueLoadingRequested(this);
        }
    }

    /**
     * The timeline is passed up to the owning source first; only the first refresh creates and
     * prepares the inner period at the saved start position, and later ones just forward.
     */
    @Override
    public void onSourceInfoRefreshed(MediaSource media, Timeline timeline) {
        getClass().getSimpleName();
        sourceListener.onSourceInfoRefreshed(media, timeline);
        if (period == null) {
            period = upstreamSource.createPeriod(EMPTY_PERIOD_ID, allocator, positionUs);
            period.prepare(this, positionUs);
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        getClass().getSimpleName();
        if (ready.get() == playWhenReady || released.get() || player.getCurrentPeriodIndex() != (Integer) periodId.periodUid)
            return; // Ignore unchanged state, released periods and other periods
        if (playWhenReady) {
            if (started.compareAndSet(false, true)) {
                // The first start sends message 1 to this object, which requests the asset on
                // the playback thread.
                player.createMessage(this).setType(1).send();
            }
            else if (environment.shouldNotifyOnResume()) {
                // After the first start, a resume only reaches the provider when the environment
                // asks for it; handleMessage ignores the payload and passes true.
                player.createMessage(this).setType(2).setPayload(true).send();
            }
        }
        ready.set(playWhenReady);
    }

    /**
     * Player messages arrive on the playback thread, so both requests are made there; other types
     * are ignored.
     */
    @Override
    public void handleMessage(int messageType, Object payload) {
        switch (messageType) {
            case 1:
                playbackCallback.requestAsset(item, this, true);
                break;
            case 2:
                playbackCallback.onPlayRequested(true);
                break;
        }
    }

    @Override
    public void onAssetLoaded(PlayerMediaItem item, AssetInfo info) {
        // A FairPlay (type 7) or clear (type 1) asset with a non-null URL builds a source; any
        // other result leaves the period waiting.
        if (info.getAssetType() == 7 || info.getAssetType() == 1) {
            getClass().getSimpleName();
            String manifestUri = info.getUrl();
            String keyServerUri = info.getKeyServerUrl();
            String keyCertUri = info.getKeyCertUrl();
            if (manifestUri != null) {
                this.manifestUri = Uri.parse(manifestUri);
                this.keyServerUri = keyServerUri != null && !keyServerUri.isEmpty() ? Uri.parse(keyServerUri) : null;
                this.keyCertUri = keyCertUri != null && !keyCertUri.isEmpty() ? Uri.parse(keyCertUri) : null;
                this.secure = info.isSecure();
                createUpstreamSource();
            }
        }
    }

    @Override
    public void onAssetLoadFailed(PlayerMediaItem item, IOException exception) {
        // The player takes the failure up when it asks for the period's prepare error.
        loadError = exception;
    }

    /**
     * The inner period is released before its source, and clearing the callback stops late inner
     * events from reaching the player.
     */
    void release() {
        if (upstreamSource != null) {
            if (period != null) {
                upstreamSource.releasePeriod(period);
                period = null;
            }
            upstreamSource.releaseSource(this);
            upstreamSource = null;
        }
        callback = null;
        released.set(true);
        // The player takes its listeners off on its application looper.
        new Handler(player.getApplicationLooper()).post(() -> player.removeListener(this));
    }

    /**
     * Preparing the source with this as its caller makes its timeline arrive in
     * onSourceInfoRefreshed, which creates the inner period. DefaultLoadErrorHandlingPolicy(3)
     * sets the minimum retry count for failed loads to 3.
     */
    private void createUpstreamSource() {
        getClass().getSimpleName();
        String.format("createUpstreamSource() manifestUri: %s", manifestUri);
        String.format("createUpstreamSource() keyServerUri: %s", keyServerUri);
        String.format("createUpstreamSource() keyCertUri: %s", keyCertUri);
        // Marks started so a later play event does not request the asset again through message 1.
        started.set(true);
        upstreamSource = new HlsMediaSource.Factory(
                new DrmDataSource(cacheKey, environment, null, item.getSubscriptionStoreId(),
                        keyServerUri, keyCertUri, secure))
                .setExtractorFactory(HlsExtractorFactory.DEFAULT).setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(3))
                .setPlaylistParserFactory(new DefaultHlsPlaylistParserFactory()).createMediaSource(MediaItem.fromUri(manifestUri));
        upstreamSource.prepareSource(this, null, PlayerId.UNSET);
    }

    /**
     * Among the listener callbacks only onPlayerStateChanged drives this period; these stay empty.
     */
    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onTracksChanged(Tracks tracks) {

    }

    @Override
    public void onPlayerError(PlaybackException error) {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {

    }
}
