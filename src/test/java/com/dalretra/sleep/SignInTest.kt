package com.dalretra.sleep

import android.app.Activity
import android.view.View

import com.dalretra.sleep.Sessions.app
import com.dalretra.sleep.activities.main.SessionTypePickerActivity
import com.dalretra.sleep.managers.AppleMusicManager
import com.dalretra.sleep.managers.SpotifyManager
import com.dalretra.sleep.stubs.SpotifyWebApiServer
import com.dalretra.sleep.utils.AppPreferences
import com.spotify.sdk.android.auth.LoginActivity

import io.jsonwebtoken.Jwts

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Issue 5: choosing the music source and signing in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private lateinit var api: SpotifyWebApiServer

    @Before
    fun setUp() {
        Sessions.prepare()
        api = Sessions.serveSpotify()
    }

    @After
    fun tearDown() = api.server.shutdown()

    // The activity the manifest marks MAIN/LAUNCHER, opened as the host opens the app.
    private fun launch(): Activity {
        // getLaunchIntentForPackage gives null when no activity is marked as the launcher, and the
        // !! then fails the test; the class is loaded by name, so no test names the launcher
        // class.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
    }

    // The user taps Spotify; the host runs the sign-in screen asked for and hands its answer back.
    private fun signInToSpotify(): Activity {
        val launcher = launch()
        launcher.findViewById<View>(R.id.btnSpotify).performClick()
        // Consumes the intent the tap started, so the later nextStartedActivity checks see what
        // comes after the login (the picker, or null).
        val asked = shadowOf(launcher).nextStartedActivity
        // LoginActivity is only created; the result code and intent it holds after onCreate are
        // what get passed back.
        val login = Robolectric.buildActivity(LoginActivity::class.java, asked).create().get()
        // receiveResult delivers to the launcher's onActivityResult, matched to the request by the
        // asked intent.
        shadowOf(launcher).receiveResult(asked, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        return launcher
    }

    @Test
    fun premiumSpotifySignInSavesTheTokenAndTheSourceAndOpensThePicker() {
        val launcher = signInToSpotify()
        // Finishing marks the end of the sign-in flow, so the token, source and next intent are
        // read only after it.
        Sessions.until { launcher.isFinishing }

        val preferences = AppPreferences.with(app)!!
        // The same PREMIUM token must be both persisted and held by SpotifyManager.shared.
        assertEquals(SpotifyWebApiServer.PREMIUM, preferences.loadSpotifyAccessToken())
        assertEquals(SpotifyWebApiServer.PREMIUM, SpotifyManager.shared.accessToken)
        assertEquals(PlaySource.Spotify, preferences.loadPlayerType())
        assertEquals(SessionTypePickerActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
    }

    @Test
    fun freeSpotifyProfileStaysOnTheSignInScreen() {
        // Set before signing in, so the FREE account is the one in effect for the whole sign-in.
        System.setProperty("spotify.account", SpotifyWebApiServer.FREE)
        val launcher = signInToSpotify()
        Sessions.until { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("A session plays through Spotify Premium", ShadowToast.getTextOfLatestToast())
        assertFalse(launcher.isFinishing)
        // The login intent was already taken inside signInToSpotify, so null means nothing else
        // was started.
        assertNull(shadowOf(launcher).nextStartedActivity)
        assertNull(AppPreferences.with(app)!!.loadPlayerType())
    }

    @Test
    fun appleMusicSignInSavesTheUserToken() {
        val launcher = launch()
        // The tap is not followed by any wait, so this test expects the token, the source and the
        // picker intent to be in place as soon as performClick returns.
        launcher.findViewById<View>(R.id.btnAppleMusic).performClick()

        val preferences = AppPreferences.with(app)!!
        assertTrue(AppleMusicManager.default.userToken.isNotEmpty())
        assertEquals(AppleMusicManager.default.userToken, preferences.getAppleMusicUserToken())
        assertEquals(PlaySource.AppleMusic, preferences.loadPlayerType())
        assertEquals(SessionTypePickerActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
    }

    @Test
    fun developerTokenIsAnEs256JwtOfTheDevelopersKeyForThirtyDays() {
        // parseClaimsJws checks the signature against DeveloperKey's public key and throws on a
        // bad signature or an expired token, so reaching the asserts already proves both.
        val jwt = Jwts.parserBuilder().setSigningKey(DeveloperKey.keys.public).build()
            .parseClaimsJws(AppleMusicManager.default.developerToken)

        assertEquals("ES256", jwt.header.algorithm)
        assertEquals(DeveloperKey.KEY_ID, jwt.header.keyId)
        assertEquals(DeveloperKey.TEAM_ID, jwt.body.issuer)
        // Thirty days of 86,400,000 ms give 2,592,000,000 ms between issuedAt and expiration.
        assertEquals(30 * 86_400_000L, jwt.body.expiration.time - jwt.body.issuedAt.time)
    }
}
