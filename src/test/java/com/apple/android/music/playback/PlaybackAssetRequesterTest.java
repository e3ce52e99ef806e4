/*
 * Exercises PlaybackAssetRequester under Robolectric against a local stub of the music services.
 * Before each test the stub is started, a developer token from it and a fixed user token are saved
 * in AuthPreferences, and a PlayerEnvironment is built from the test application; each test then
 * asks a new requester for one song id and checks what comes back: a clear stream, a key exchange
 * that fails, a gzip-encoded key certificate, or no asset.
 */
package com.apple.android.music.playback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.net.Uri;

import com.apple.android.music.playback.core.PlayerEnvironment;
import com.apple.android.music.playback.core.PlayerEnvironmentFactory;
import com.apple.android.music.playback.core.upstream.DrmDataSource;
import com.apple.android.music.playback.model.AssetInfo;
import com.apple.android.music.playback.session.AuthPreferences;
import com.dalretra.sleep.stubs.MusicServicesServer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackAssetRequesterTest {
    /**
     * Every request passes this same flavor list; the tests vary only the song id.
     */
    private static final String[] FLAVORS = {"30:cbcp256"};
    private PlayerEnvironment environment;

    @Before
    public void setUp() throws IOException {
        MusicServicesServer.start();
        Context context = RuntimeEnvironment.getApplication();
        AuthPreferences.getInstance(context).setDeveloperToken(MusicServicesServer.developerToken());
        AuthPreferences.getInstance(context).setUserToken("user-token");
        environment = PlayerEnvironmentFactory.create(context);
    }

    /** A song without a key server is a clear asset (type 1) whose stream is plain ADTS audio. */
    @Test
    public void webPlaybackGivesAClearAssetWithAPlainStream() throws Exception {
        AssetInfo asset = new PlaybackAssetRequester(environment, null).requestAsset(1102, FLAVORS, true);

        assertEquals(1, asset.getAssetType());
        HlsMediaPlaylist playlist;
        // The asset URL is fetched and parsed with ExoPlayer's HLS parser; the cast fails if it
        // serves a master playlist rather than a media playlist.
        try (InputStream in = new URL(asset.getUrl()).openStream()) {
            playlist = (HlsMediaPlaylist) new HlsPlaylistParser().parse(Uri.parse(asset.getUrl()), in);
        }
        HlsMediaPlaylist.Segment first = playlist.segments.get(0);
        assertNull(first.fullSegmentEncryptionKeyUri);
        // The check below joins byte 0 with the high nibble of byte 1: bytes 0xFF and 0xF1 give
        // 0xFF0 | 0xF = 0xFFF.
        byte[] audio;
        // The segment URL is resolved against the asset URL, so a relative segment path works.
        try (InputStream in = new URL(new URL(asset.getUrl()), first.url).openStream()) {
            audio = in.readAllBytes();
        }
        // An ADTS frame starts with the 12-bit sync word.
        assertEquals(0xFFF, ((audio[0] & 0xFF) << 4) | ((audio[1] & 0xF0) >> 4));
    }

    /**
     * A protected song's key comes from the FootHill exchange with its key certificate and key server, which
     * refuses the challenge: no key opens.
     */
    @Test
    public void theKeyServerRefusesAProtectedSongsChallenge() {
        AssetInfo asset = new PlaybackAssetRequester(environment, null).requestAsset(1104, FLAVORS, true);

        assertEquals(7, asset.getAssetType());
        DataSource keySource = new DrmDataSource("1104", environment, null, "1104",
                Uri.parse(asset.getKeyServerUrl()), Uri.parse(asset.getKeyCertUrl()), asset.isSecure())
                .createDataSource(C.DATA_TYPE_DRM);
        // Opening a DataSpec on an skd URI runs the key exchange, which the test expects to end in
        // IOException.
        assertThrows(IOException.class, () -> keySource.open(new DataSpec(Uri.parse("skd://1104"))));
    }

    /** A key certificate sent gzip-encoded, as the request accepts, is kept and saved as the certificate itself. */
    @Test
    public void aGzipEncodedKeyCertificateIsSavedDecoded() throws IOException {
        byte[] certificate = Files.readAllBytes(new File("stubs/music/key-cert.der").toPath());
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so the bytes read after this block are
        // complete.
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            out.write(certificate);
        }
        AssetInfo asset = new PlaybackAssetRequester(environment, null).requestAsset(1104, FLAVORS, true);
        try (MockWebServer certServer = new MockWebServer()) {
            certServer.enqueue(new MockResponse().setHeader("Content-Encoding", "gzip")
                    .setBody(new Buffer().write(gzip.toByteArray())));
            DataSource keySource = new DrmDataSource("1104", environment, null, "1104",
                    Uri.parse(asset.getKeyServerUrl()), Uri.parse(certServer.url("/key/cert").toString()),
                    asset.isSecure()).createDataSource(C.DATA_TYPE_DRM);
            assertThrows(IOException.class, () -> keySource.open(new DataSpec(Uri.parse("skd://1104"))));
        }

        // Comparing with the file bytes read before compression proves the saved certificate was
        // decoded, not stored gzip-encoded.
        assertArrayEquals(certificate, Files.readAllBytes(new File(environment.getFoothillDir(), "fps-prod.crt").toPath()));
    }

    @Test
    public void unknownSongGivesAnEmptySongListAndNoAsset() {
        // An unknown id yields null rather than an exception.
        assertNull(new PlaybackAssetRequester(environment, null).requestAsset(9999, FLAVORS, true));
    }
}
