package com.apple.android.music.playback.mp4;

import android.net.Uri;

import com.a.a.a.e_2;
import com.a.a.a.g.f;
import com.a.a.a.g.g;
import com.a.a.a.v;
import com.apple.android.music.playback.core.PlayerEnvironment;
import com.apple.android.music.playback.core.upstream.DrmDataSource;
import com.apple.android.music.playback.model.AssetInfo;
import com.apple.android.music.playback.model.MediaPlaybackException;
import com.apple.android.music.playback.model.PlayerMediaItem;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Period that holds back loading until the asset info arrives, then wraps a period from an inner
 * source built for the keyed manifest.
 */
final class KeyedMediaPeriod implements e_2.a, f, f.a, g.a, com.a.a.a.r.a, SourceListener {

    /**
     * The inner source has one period, so every request for it uses index 0.
     */
    private static final g.b EMPTY_PERIOD_ID = new g.b(0);

    private final String cacheKey;
    private final PlayerMediaItem item;
    private final PlayerEnvironment request;
    private final e_2 player;
    private final g.a sourceListener;
    private final g.b periodId;
    private final com.a.a.a.j.b allocator;
    private final AssetRequestCallback loadController;
    private final MediaSourceProvider playbackCallback;
    private final AtomicBoolean prepared;
    private final AtomicBoolean started;
    private final AtomicBoolean released;
    private final AtomicBoolean ready;
    private long positionUs;
    private g upstreamSource;
    private Uri manifestUri;
    private boolean secure;
    private Uri keyServerUri;
    private Uri keyCertUri;
    private f period;
    private f.a callback;

    KeyedMediaPeriod(PlayerMediaItem item, String cacheKey, PlayerEnvironment request,
                     e_2 player, g.a sourceListener, g.b periodId,
                     com.a.a.a.j.b allocator, AssetRequestCallback loadController,
                     MediaSourceProvider playbackCallback) {
        this.item = item;
        this.cacheKey = cacheKey;
        this.request = request;
        this.player = player;
        this.sourceListener = sourceListener;
        this.periodId = periodId;
        this.allocator = allocator;
        this.loadController = loadController;
        this.playbackCallback = playbackCallback;
        this.prepared = new AtomicBoolean(false);
        this.started = new AtomicBoolean(false);
        this.released = new AtomicBoolean(false);
        this.ready = new AtomicBoolean(false);
        this.secure = false;
        // Registers for player events so playback start can trigger loading; release unregisters
        // it.
        player.a(this);
    }

    @Override
    public void a(f.a callback, long positionUs) {
        getClass().getSimpleName();
        this.callback = callback;
        this.positionUs = positionUs;
        ready.set(player.c());
        if (ready.get()) {
            prepared.set(true);
            // Asks for a reload when this period is the one playing or the player's timeline is
            // empty.
            boolean reload = player.g() == periodId.b || player.p().c();
            playbackCallback.requestAsset(item, this, reload);
        }
    }

    @Override
    public void a() throws MediaPlaybackException {
        if (period != null) {
            period.a();
        }
    }

    /**
     * The delegating methods below need the inner period; before the asset is loaded it is null
     * and they throw.
     */
    @Override
    public com.a.a.a.g.n b() {
        return period.b();
    }

    @Override
    public long a(com.a.a.a.i.e[] selections, boolean[] mayRetainStreamFlags,
                  com.a.a.a.g.j[] streams, boolean[] streamResetFlags, long positionUs) {
        return period.a(selections, mayRetainStreamFlags,
                streams, streamResetFlags, positionUs);
    }

    @Override
    public void a(long positionUs) {
        period.a(positionUs);
    }

    @Override
    public long c() {
        return period.c();
    }

    @Override
    public long b(long positionUs) {
        return period.b(positionUs);
    }

    @Override
    public long d() {
        return period.d();
    }

    @Override
    public long e() {
        return period.e();
    }

    @Override
    public void C() {

    }

    @Override
    public boolean c(long positionUs) {
        return period.c(positionUs);
    }

    @Override
    public boolean f() {
        return false;
    }

    @Override
    public void a(f period) {
        if (callback != null) {
            callback.a(this);
        }
    }

    @Override
    public void b(f period) {
        if (callback != null) {
            callback.b(this);
        }
    }

    @Override
    public void a(g media, v timeline, Object manifest) {
        getClass().getSimpleName();
        sourceListener.a(media, timeline, manifest);
        if (period == null) {
            // The inner period is created only once, on the first timeline from the inner source.
            period = upstreamSource.a(EMPTY_PERIOD_ID, allocator);
            period.a(this, positionUs);
        }
    }

    @Override
    public void a(boolean playWhenReady, int playbackState) {
        getClass().getSimpleName();
        // Only a real change of play-when-ready on the current, unreleased period is acted on.
        if (ready.get() == playWhenReady || released.get() || player.g() != periodId.b)
            return; // Ignore unchanged state, released periods and other periods
        if (playWhenReady) {
            if (started.compareAndSet(false, true)) {
                // The first start sends message 1 to this object, which builds the inner source on
                // the playback thread.
                player.a(new e_2.b[]{new e_2.b(this, 1, null)});
            }
            else if (request.shouldNotifyOnResume()) {
                // Later resumes send message 2 only when the environment asks for resume
                // notification.
                player.a(new e_2.b[]{new e_2.b(this, 2, true)});
            }
        }
        ready.set(playWhenReady);
    }

    @Override
    public void a(int messageType, Object payload) {
        switch (messageType) {
            case 1:
                createUpstreamSource2();
                break;
            case 2:
                playbackCallback.onPlayRequested(true);
                break;
        }
    }

    @Override
    public void onAssetLoaded(PlayerMediaItem item, AssetInfo info) {
        // Only asset type 7 with a non-null URL builds a source; any other result leaves the
        // period waiting.
        if (info.getAssetType() == 7) {
            getClass().getSimpleName();
            String manifestUri = info.getUrl();
            String keyServerUri = info.getKeyServerUrl();
            String keyCertUri = info.getKeyCertUrl();
            if (manifestUri != null) {
                this.manifestUri = Uri.parse(manifestUri);
                // Empty key URLs count as absent, the same as null.
                this.keyServerUri = keyServerUri != null && !keyServerUri.isEmpty() ? Uri.parse(keyServerUri) : null;
                this.keyCertUri = keyCertUri != null && !keyCertUri.isEmpty() ? Uri.parse(keyCertUri) : null;
                this.secure = info.isSecure();
                createUpstreamSource2();
            }
        }
    }

    @Override
    public void onAssetLoadFailed(PlayerMediaItem item, IOException exception) {
        // Do nothing
    }

    void release() {
        if (upstreamSource != null) {
            if (period != null) {
                upstreamSource.a(period);
                period = null;
            }
            upstreamSource.b();
            upstreamSource = null;
        }
        callback = null;
        // Unregistering before setting released leaves a window where a late event can still pass
        // the released check.
        player.b(this);
        released.set(true);
    }

    private void createUpstreamSource2() {
        getClass().getSimpleName();
        String.format("createUpstreamSource() manifestUri: %s", manifestUri);
        String.format("createUpstreamSource() keyServerUri: %s", keyServerUri);
        String.format("createUpstreamSource() keyCertUri: %s", keyCertUri);
        // Marks started so a later play event does not build a second source through message 1.
        started.set(true);
        upstreamSource = new com.a.a.a.g.b.i(manifestUri,
                new DrmDataSource(cacheKey, request, null, item.getSubscriptionStoreId(),
                        keyServerUri, keyCertUri, secure),
                com.a.a.a.g.b.e.a, 3, null, null, new com.a.a.a.g.b.a.d());
        upstreamSource.a(player, false, this);
    }

    @Override
    public void h(int adaptationSpecPriority) {

    }

    @Override
    public void a(com.a.a.a.g.n trackGroups, com.a.a.a.i.f trackSelections) {

    }

    @Override
    public void a(com.a.a.a.d_2 error) {

    }

    @Override
    public void a(v timeline, Object obj) {

    }
}
