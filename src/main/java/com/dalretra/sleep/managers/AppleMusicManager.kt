/*
 * Builds an ES256-signed JWT once, when the object is constructed, and keeps it in developerToken
 * beside a userToken that callers set separately. The team id, key id and base64 PKCS#8 EC private
 * key come from one colon-separated system property. The token's header carries the key id and
 * algorithm, and its claims carry the issuer and the issue and expiry times. Any parsing or key
 * exception is thrown from construction, including construction of the shared default instance.
 */
package com.dalretra.sleep.managers

import android.util.Base64
import android.util.Log

import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm

import java.security.KeyFactory
import java.security.PrivateKey
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import java.util.HashMap

class AppleMusicManager {

    companion object Singleton {
        /**
         * Created when the companion is first touched, so every caller shares this one token.
         */
        val default = AppleMusicManager()
    }

    // ES256-signed JWT used as the Apple Music developer token, generated on construction
    var developerToken: String

    var userToken = ""

    init {
        // The app developer's credentials: the setting music.developer holds "team id:key id:key".
        val developer = System.getProperty("music.developer", "YOUR_TEAM_ID:YOUR_KEY_ID:YOUR_PRIVATE_KEY_BASE64").split(":")
        val teamId = developer[0]
        val keyId = developer[1]
        val headers: MutableMap<String, Any> = HashMap()
        headers["kid"] = keyId
        headers["alg"] = "ES256"
        val claims: MutableMap<String, Any> = HashMap()
        claims["iss"] = teamId
        // Seconds since the epoch; exp adds 86400*30 = 2,592,000, so an iat of 1,700,000,000 gives
        // an exp of 1,702,592,000.
        claims["iat"] = (Date().time / 1000).toLong()
        claims["exp"] = claims["iat"] as Long + (86400 * 30).toLong()

        Log.d("UMUSIC", "claim: $claims")
        Log.d("UMUSIC", "header: $headers")

        // Base64-encoded PKCS#8 EC private key
        val keyString = developer[2]

        // Malformed base64 throws here, and a key that is not PKCS#8 EC makes generatePrivate
        // throw.
        val decoded: ByteArray = Base64.decode(keyString, Base64.DEFAULT)
        val keySpec = PKCS8EncodedKeySpec(decoded)
        val keyFactory: KeyFactory = KeyFactory.getInstance("EC") // if using RSA then "RSA"
        val privateKey: PrivateKey = keyFactory.generatePrivate(keySpec)

        val jwtString1: String = Jwts.builder()
                .setHeader(headers)
                .setClaims(claims)
                .signWith(privateKey, SignatureAlgorithm.ES256)
                .compact()

        Log.d("UMUSIC", "Generated JWT")
        developerToken = jwtString1
    }
}
