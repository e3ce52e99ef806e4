/*
 * Implements the session key exchange as a lazily created, process-wide singleton around one
 * native session controller. exchangeSessionKey first downloads a certificate from certUrl and
 * wraps it as a native challenge. The controller builds a session exchange blob from that
 * challenge. The blob is posted in a license request, and the token that comes back is handed to
 * the controller to create a session context. A failure at any step ends the chain early. The
 * controller is fetched once, in the constructor, and kept for the object's lifetime.
 */
package com.apple.android.music.foothill;

import com.apple.android.music.foothill.javanative.SVData.SVDataPtr;
import com.apple.android.music.foothill.javanative.SVFootHillSessionCtrlJNI.SVFootHillSessionCtrlPtr;
import com.apple.android.music.playback.core.PlayerEnvironment;
import com.apple.android.music.playback.keyexchange.SessionExchangeProvider;
import com.apple.android.music.playback.license.CertDownloader;
import com.apple.android.music.playback.license.LicenseRequest;
import com.apple.android.music.playback.license.SessionTokenResponse;

public class FootHillSessionKeyProvider implements SessionExchangeProvider {
    /**
     * Set on the first getInstance call; no shown code resets it.
     */
    private static SessionExchangeProvider sharedInstance;

    private SVFootHillSessionCtrlPtr sessionCtrl;

    private FootHillSessionKeyProvider() {
        this.sessionCtrl = SVFootHillSessionCtrlPtr.instance();
        // keep JavaCPP from freeing the native controller
        this.sessionCtrl.deallocate(false);
    }

    public static SessionExchangeProvider getInstance() {
        // Locking on the interface class lets concurrent first calls build only one instance; the
        // return below reads the field outside the lock.
        synchronized (SessionExchangeProvider.class) {
            if (sharedInstance == null) {
                sharedInstance = new FootHillSessionKeyProvider();
            }
        }

        return sharedInstance;
    }

    @Override
    public String exchangeSessionKey(PlayerEnvironment environment,
                                     String sessionId,
                                     String adamId,
                                     String authUrl, String clientInfo,
                                     String licenseUrl, String certUrl, boolean isForeground) {
        // The method has four results. It returns null when there is no controller. It returns an
        // empty string when the certificate, exchange or token step yields nothing. It returns
        // null when the context call returns 0. Otherwise it returns the token.
        if (sessionCtrl != null) {
            byte[] exchangeBytes = fetchExchangeBytes(environment, certUrl);
            if (exchangeBytes != null && exchangeBytes.length != 0) {
                // The final true is passed as wipeOnDestroy to the native SVData::create.
                SVDataPtr challenge = SVDataPtr.create(exchangeBytes, exchangeBytes.length, true);
                SVDataPtr exchange = sessionCtrl.generateSessionExchange(sessionId, challenge, adamId, clientInfo);
                if (exchange != null && exchange.get() != null) {
                    String sessionToken = fetchSessionToken(environment,
                            sessionId,
                            adamId,
                            exchange.get().toBytes(),
                            licenseUrl, isForeground);

                    if (sessionToken != null && !sessionToken.isEmpty()) {
                        long result = sessionCtrl.generateSessionContext(sessionId, sessionToken);
                        // A zero result from generateSessionContext is treated as failure, even
                        // though a token was received.
                        return result != 0 ? sessionToken : null;
                    }
                }
            }

            return "";
        }

        return null;
    }

    private byte[] fetchExchangeBytes(PlayerEnvironment environment, String certUrl) {
        CertDownloader certRequest = new CertDownloader(environment, certUrl);
        certRequest.fetch();
        return certRequest.getData();
    }

    /**
     * Sends sessionId as psinfo and the exchange bytes as the challenge of a LicenseRequest, then
     * returns the response token, or null when no license comes back.
     */
    private String fetchSessionToken(PlayerEnvironment environment,
                                     String psinfo,
                                     String adamId,
                                     byte[] challenge,
                                     String licenseUrl,
                                     boolean isForeground) {
        LicenseRequest license = new LicenseRequest(environment, adamId, psinfo, challenge, licenseUrl, isForeground);
        license.send();
        SessionTokenResponse response = license.getLicense();
        return response != null ? response.getToken() : null;
    }
}
