package com.dalretra.sleep

import com.dalretra.sleep.Sessions.app
import com.dalretra.sleep.Sessions.until
import com.dalretra.sleep.activities.playback.SpotifyPlayingActivity
import com.dalretra.sleep.managers.SpotifyManager
import com.dalretra.sleep.services.PlaybackControlService
import com.dalretra.sleep.stubs.SpotifyWebApiServer
import com.dalretra.sleep.utils.AppPreferences

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/** Issue 6: a Spotify session. */
@RunWith(RobolectricTestRunner::class)
class SpotifySessionTest {
    private lateinit var api: SpotifyWebApiServer
    /**
     * Nullable because only tests that call startSession create these; tearDown's safe calls skip
     * them otherwise.
     */
    private var service: ServiceController<PlaybackControlService>? = null
    private var screen: ActivityController<SpotifyPlayingActivity>? = null

    @Before
    fun setUp() {
        Sessions.prepare()
        api = Sessions.serveSpotify()
        signIn(SpotifyWebApiServer.PREMIUM)
    }

    @After
    fun tearDown() {
        // The screen goes through pause, stop and destroy before the service is destroyed.
        screen?.pause()?.stop()?.destroy()
        service?.destroy()
        api.server.shutdown()
    }

    // Spotify chosen and signed in, as the sign-in screen leaves it.
    private fun signIn(token: String) {
        AppPreferences.with(app)!!.savePlayerType(PlaySource.Spotify)
        SpotifyManager.shared.accessToken = token
    }

    // Focus for the minutes, then Next on the picker: the host runs the service that the picker
    // starts, and the screen opens.
    private fun startSession(minutes: Int): SpotifyPlayingActivity {
        // The lambda chooses the Focus button from the picker's binding, and the returned intent
        // is the one the playing screen is later built from.
        val next = Sessions.startSession({ it.mBinding.btnFocus }, 0, minutes)
        // nextStartedService takes the intent the app asked to start; create and startCommand(0,
        // 1) then run onCreate and onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(PlaybackControlService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        screen = Robolectric.buildActivity(SpotifyPlayingActivity::class.java, next).setup()
        return screen!!.get()
    }

    @Test
    fun focusSessionOfTenMinutesPlaysATempPlaylistInClusterOrderCutToItsLength() {
        val screen = startSession(10)
        // Index 0 means the first track is current, so the playlist has been built by the time the
        // checks run.
        until { screen.currentTrackIndex == 0 }

        val tracks = SpotifyManager.shared.addedTracks
        val created = api.playlists.getValue(SpotifyManager.shared.currentPlaylistId!!)
        assertEquals(tracks.map { it.uri }, created.tracks.map { it["uri"].asString })
        val clusters = tracks.map { it.clusterIndex }
        // A list equal to its sorted copy never decreases: clusters [0, 0, 1, 2] pass, [0, 2, 1]
        // fail; the next line also requires at least two clusters.
        assertEquals(clusters.sorted(), clusters)
        assertTrue(clusters.distinct().size > 1)
        val last = tracks.last()
        assertTrue(last.playDurationLimit!! < last.duration)
        // Only the last track is cut: 10 minutes is 600,000 ms, so tracks of 240,000 and 250,000
        // ms leave a 110,000 ms limit for the third.
        assertEquals(600_000L, tracks.dropLast(1).sumOf { it.duration } + last.playDurationLimit!!)
    }

    @Test
    fun playButtonPausesAndResumesTheSpotifyPlayer() {
        val screen = startSession(5)
        // Waiting until playback runs makes the first click a pause and the second a resume.
        until { !screen.isPaused }

        screen.mBinding.btnPlay.performClick()
        until { screen.isPaused }
        screen.mBinding.btnPlay.performClick()
        until { !screen.isPaused }
    }

    @Test
    fun playlistOfMoreThanAHundredTracksIsFetchedInPages() {
        val screen = startSession(5)
        until { screen.currentTrackIndex == 0 }

        val pages = api.requests.filter { it.startsWith("GET /v1/playlists/${SpotifyWebApiServer.SESSION_PLAYLIST}/tracks") }
        // The first query parameter of each page fetch must step by 100, giving three pages; the
        // 204 tracks are then 100 + 100 + 4.
        assertEquals(listOf("offset=0", "offset=100", "offset=200"), pages.map { it.substringAfter("?").substringBefore("&") })
        assertEquals(204, SpotifyManager.shared.tracks.size)
    }

    @Test
    fun clearTempPlaylistsUnfollowsOldSessionPlaylistsButNotTheCurrentOne() {
        val account = api.accounts.getValue(SpotifyWebApiServer.PREMIUM)
        val current = api.createPlaylist(account, "SLEEP Session")
        // One old name differs only in case, so the clearing is expected to match the name without
        // regard to case; "Evening" must not match at all.
        val old = listOf(api.createPlaylist(account, "SLEEP Session"), api.createPlaylist(account, "sleep session"))
        val other = api.createPlaylist(account, "Evening")
        // This makes the first playlist the current one, which is the only one with the session
        // name that must stay followed.
        SpotifyManager.shared.currentPlaylistId = current.id

        // No session is started: opening the picker alone is expected to clear the old playlists.
        Sessions.launchPicker()
        until { old.none { it.id in account.followed } }
        // What stays followed keeps its creation order: the current playlist, then the one with
        // the other name.
        assertEquals(listOf(current.id, other.id), account.followed)
    }

    @Test
    fun unauthorizedFetchClearsTheToken() {
        signIn("expired-token")
        startSession(5)

        // The token ends up cleared to an empty string, and the current playlist id to null.
        until { SpotifyManager.shared.accessToken.isEmpty() }
        assertNull(SpotifyManager.shared.currentPlaylistId)
    }

    @Test
    fun failedRequestsStillAnswerTheirCallers() {
        // The profile is refused: making the session's playlist fails.
        signIn("expired-token")
        var failed = false
        // An empty track list is enough; only the failure callback sets a flag, and the wait
        // proves it is called.
        SpotifyManager.shared.createTempPlaylist(arrayListOf(), { _, _ -> }, { _, _ -> failed = true })
        until { failed }

        // The Web API can't be reached: the session's loading ends.
        signIn(SpotifyWebApiServer.PREMIUM)
        api.server.shutdown()
        startSession(5)
        until {
            // broadcastIntents holds every broadcast sent so far; the default of true means a
            // broadcast without the extra doesn't count as loading ended.
            shadowOf(app).broadcastIntents.any {
                it.action == SpotifyManager.shared.kSessionLoadingStateChanged && !it.getBooleanExtra("isLoading", true)
            }
        }
    }
}
