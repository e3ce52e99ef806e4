package com.spotify.sdk.android.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/*
 * Stand-in for Spotify's auth SDK (not served; a sign-in service is not rebuilt): the members the
 * app calls. openLoginActivity starts LoginActivity for a result, as the SDK does. This
 * LoginActivity shows nothing: it answers the request at once with the access token of the account
 * signed in to the host's Spotify app, the setting spotify.account, or cancels when none is.
 */
private const val TOKEN = "access_token"

object AuthorizationClient {
    fun openLoginActivity(activity: Activity, requestCode: Int, request: AuthorizationRequest) {
        activity.startActivityForResult(Intent(activity, LoginActivity::class.java).putExtra("client_id", request.clientId), requestCode)
    }

    fun getResponse(resultCode: Int, data: Intent?): AuthorizationResponse {
        val token = data?.getStringExtra(TOKEN)
        return if (resultCode == Activity.RESULT_OK && token != null) AuthorizationResponse(AuthorizationResponse.Type.TOKEN, token)
        else AuthorizationResponse(AuthorizationResponse.Type.ERROR, null)
    }
}

class LoginActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val token = System.getProperty("spotify.account")
        setResult(if (token == null) RESULT_CANCELED else RESULT_OK, Intent().putExtra(TOKEN, token))
        finish()
    }
}

class AuthorizationRequest private constructor(val clientId: String, val type: AuthorizationResponse.Type,
                                               val redirectUri: String, val scopes: Array<String>) {
    class Builder(private val clientId: String, private val type: AuthorizationResponse.Type, private val redirectUri: String) {
        private var scopes = arrayOf<String>()

        fun setScopes(scopes: Array<String>): Builder = apply { this.scopes = scopes }

        fun build() = AuthorizationRequest(clientId, type, redirectUri, scopes)
    }
}

class AuthorizationResponse(val type: Type, val accessToken: String?) {
    /**
     * Only TOKEN and ERROR exist in this stub. The SDK's Type has more values, such as CODE and
     * EMPTY.
     */
    enum class Type { TOKEN, ERROR }
}
