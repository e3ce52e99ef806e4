package com.apple.android.music.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.apple.android.music.playback.core.PlayerEnvironment;
import com.apple.android.music.playback.core.PlayerEnvironmentFactory;
import com.apple.android.music.playback.license.CertDownloader;
import com.apple.android.music.playback.license.LicenseRequest;
import com.apple.android.music.playback.model.AssetInfo;
import com.apple.android.music.playback.session.AuthPreferences;
import com.dalretra.sleep.stubs.MusicServicesServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackAssetRequesterTest {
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

    @Test
    public void webPlaybackGivesTheAssetWhoseKeyServerLicensesAChallenge() throws IOException {
        AssetInfo asset = new PlaybackAssetRequester(environment, null).requestAsset(1102, FLAVORS, true);

        assertEquals(7, asset.getAssetType());
        try (InputStream playlist = new URL(asset.getUrl()).openStream()) {
            assertTrue(new String(playlist.readAllBytes(), StandardCharsets.UTF_8).startsWith("#EXTM3U"));
        }
        CertDownloader cert = new CertDownloader(environment, asset.getKeyCertUrl());
        cert.fetch();
        assertTrue(cert.getData().length > 0);
        LicenseRequest license = new LicenseRequest(environment, "1102", "skd://1102",
                new byte[]{1, 2, 3}, asset.getKeyServerUrl(), true);
        license.send();
        assertFalse(license.getLicense().getToken().isEmpty());
    }

    @Test
    public void unknownSongGivesAnEmptySongListAndNoAsset() {
        assertNull(new PlaybackAssetRequester(environment, null).requestAsset(9999, FLAVORS, true));
    }
}
