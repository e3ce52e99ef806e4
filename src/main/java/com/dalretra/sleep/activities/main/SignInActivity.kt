package com.dalretra.sleep.activities.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.apple.android.sdk.authentication.UserSignIn
import com.dalretra.sleep.PlaySource
import com.dalretra.sleep.R
import com.dalretra.sleep.activities.base.BaseActivity
import com.dalretra.sleep.managers.AppleMusicManager
import com.dalretra.sleep.managers.SpotifyManager
import com.dalretra.sleep.utils.AppPreferences
import com.spotify.sdk.android.auth.AuthorizationClient
import com.spotify.sdk.android.auth.AuthorizationRequest
import com.spotify.sdk.android.auth.AuthorizationResponse

/**
 * The launcher: the user picks the music source, Spotify or Apple Music, and signs in to it. Once a
 * source is saved, it goes straight on to the session picker.
 */
class SignInActivity : BaseActivity() {

    companion object {
        const val SPOTIFY_SIGN_IN = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (app.chosenPlayer != null) {
            return openPicker()
        }
        setContentView(R.layout.activity_sign_in)
    }

    @Suppress("UNUSED_PARAMETER")
    fun onClickSpotify(v: View) {
        val request = AuthorizationRequest.Builder(getString(R.string.spotify_client_id), AuthorizationResponse.Type.TOKEN,
                getString(R.string.spotify_redirect_uri)).setScopes(SpotifyManager.SCOPES).build()
        AuthorizationClient.openLoginActivity(this, SPOTIFY_SIGN_IN, request)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val response = AuthorizationClient.getResponse(resultCode, data)
        if (requestCode != SPOTIFY_SIGN_IN || response.type != AuthorizationResponse.Type.TOKEN) {
            return say("Couldn't sign in to Spotify")
        }
        val token = response.accessToken!!
        // Only a Premium account can play on demand; the answer may come on another thread.
        SpotifyManager.shared.checkIfSpotifyPremiumTierUser(token, { isPremium ->
            runOnUiThread {
                if (isPremium) {
                    AppPreferences.with(this)!!.saveSpotifyAccessToken(token)
                    SpotifyManager.shared.accessToken = token
                    signedIn(PlaySource.Spotify)
                } else {
                    say("A session plays through Spotify Premium")
                }
            }
        }, { runOnUiThread { say("Couldn't sign in to Spotify") } })
    }

    @Suppress("UNUSED_PARAMETER")
    fun onClickAppleMusic(v: View) {
        UserSignIn.request(AppleMusicManager.default.developerToken) { userToken ->
            AppPreferences.with(this)!!.setAppleMusicUserToken(userToken)
            AppleMusicManager.default.userToken = userToken
            signedIn(PlaySource.AppleMusic)
        }
    }

    private fun say(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private fun signedIn(source: PlaySource) {
        AppPreferences.with(this)!!.savePlayerType(source)
        openPicker()
    }

    private fun openPicker() {
        startActivity(Intent(this, SessionTypePickerActivity::class.java))
        finish()
    }
}
