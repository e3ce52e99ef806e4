package com.dalretra.sleep

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64

/**
 * The app developer's Apple Music credentials, as the tests and the start runner make their own: a
 * new P-256 key pair, passed with a team id and a key id through the setting music.developer.
 */
object DeveloperKey {
    const val TEAM_ID = "TEAM000001"
    const val KEY_ID = "KEY0000001"
    /**
     * A new P-256 key pair for each run, so no real credentials are used.
     */
    val keys: KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    init {
        // Set when the object is first used, in the form team:key:Base64 of the PKCS#8-encoded
        // private key.
        System.setProperty("music.developer", "$TEAM_ID:$KEY_ID:" + Base64.getEncoder().encodeToString(keys.private.encoded))
    }
}
