/*
 * Builds a data source for each HLS read. For a secure stream, reads of DRM key data go to an
 * inner source that asks the FootHill session key exchange for the key and serves the decoded
 * bytes from memory. Every other read, and every read of an insecure stream, goes to a default
 * source over HTTP or file with the environment's user agent. Each new source gets the transfer
 * listener when one is given.
 */
package com.apple.android.music.playback.core.upstream;

import android.net.Uri;
import android.util.Base64;

import com.apple.android.music.foothill.FootHillSessionKeyProvider;
import com.apple.android.music.playback.core.PlayerEnvironment;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.hls.HlsDataSourceFactory;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * The data sources of a keyed HLS stream. Playlists and media are read over HTTP or from a file.
 * The keys of a secure stream come from the FootHill session key exchange with the stream's key
 * server and key certificate; an insecure stream's keys are read like its media.
 */
public final class DrmDataSource implements HlsDataSourceFactory {
    private final PlayerEnvironment environment;
    private final TransferListener transferListener;
    private final String adamId;
    private final Uri keyServerUri;
    private final Uri keyCertUri;
    private final boolean secure;

    public DrmDataSource(String cacheKey, PlayerEnvironment environment, TransferListener transferListener,
                         String adamId, Uri keyServerUri, Uri keyCertUri, boolean secure) {
        this.environment = environment;
        this.transferListener = transferListener;
        this.adamId = adamId;
        this.keyServerUri = keyServerUri;
        this.keyCertUri = keyCertUri;
        this.secure = secure;
    }

    @Override
    public DataSource createDataSource(int dataType) {
        // The third argument lets redirects switch between http and https.
        DataSource dataSource = dataType == C.DATA_TYPE_DRM && secure ? new KeyDataSource()
                : new DefaultDataSource(environment.getContext(), environment.getUserAgent(), true);
        if (transferListener != null) {
            dataSource.addTransferListener(transferListener);
        }
        return dataSource;
    }

    /**
     * Reads the key of a key URI, which the session key exchange returns base64-encoded.
     */
    private final class KeyDataSource extends BaseDataSource {
        private Uri uri;
        private ByteArrayInputStream key;

        KeyDataSource() {
            super(true);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            transferInitializing(dataSpec);
            // The key URI, adam id, auth value, device model and both server URIs are all passed
            // as strings; a null key server or certificate URI becomes the text "null" through
            // String.valueOf.
            String license = FootHillSessionKeyProvider.getInstance().exchangeSessionKey(environment,
                    dataSpec.uri.toString(), adamId, environment.getAuthUrl(), environment.getDeviceModel(),
                    String.valueOf(keyServerUri), String.valueOf(keyCertUri), true);
            // A null or empty reply fails the open, so the player gets an I/O error instead of
            // reading zero key bytes.
            if (license == null || license.isEmpty()) {
                throw new IOException("No key for " + dataSpec.uri);
            }
            byte[] bytes = Base64.decode(license, Base64.DEFAULT);
            uri = dataSpec.uri;
            // Starting at the requested position lets a resumed read skip bytes already read; with
            // a 16-byte key and position 4, open returns 12.
            key = new ByteArrayInputStream(bytes, (int) dataSpec.position, bytes.length);
            transferStarted(dataSpec);
            return key.available();
        }

        @Override
        public int read(byte[] buffer, int offset, int length) {
            int read = key.read(buffer, offset, length);
            // The end of the in-memory key maps to the end-of-input result the player expects.
            if (read == -1) {
                return C.RESULT_END_OF_INPUT;
            }
            bytesTransferred(read);
            return read;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public void close() {
            // transferEnded is reported only when open got far enough to set the key, so closing
            // an unopened source, or one whose exchange failed, notifies no listener.
            if (key != null) {
                key = null;
                transferEnded();
            }
            uri = null;
        }
    }
}
