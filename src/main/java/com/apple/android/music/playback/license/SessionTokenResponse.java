package com.apple.android.music.playback.license;

/**
 * Parsed licence reply: the licence (session token), its renew-after time and the status.
 */
public class SessionTokenResponse {
    private String token;
    private int renewAfter;
    private int status;

    public SessionTokenResponse(String token, int renewAfter, int status) {
        this.token = token;
        this.renewAfter = renewAfter;
        this.status = status;
    }

    /**
     * Only the token can be read. renewAfter and status stay internal.
     */
    public String getToken() {
        return this.token;
    }
}
