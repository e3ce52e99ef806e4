/*
 * Declares the single call that exchanges a session key for an asset, given the session id, client
 * details and the auth, license and certificate URLs; the key comes back as a string.
 */
package com.apple.android.music.playback.keyexchange;

import com.apple.android.music.playback.core.PlayerEnvironment;

public interface SessionExchangeProvider {
    String exchangeSessionKey(PlayerEnvironment environment,
                              String sessionId,
                              String adamId,
                              String authUrl,
                              String clientId,
                              String licenseUrl,
                              String certUrl,
                              boolean isForeground);
}
