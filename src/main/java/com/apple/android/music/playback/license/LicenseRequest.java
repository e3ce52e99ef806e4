/*
 * Sends a key request to a license server and keeps the parsed answer. send first builds a JSON
 * body with the key system, the Base64 challenge, adamId, uri and a user-initiated flag. It then
 * POSTs that body with bearer and user token headers taken from the PlayerEnvironment. A 200 reply
 * is parsed by LicenseParser, and any other status becomes a SessionTokenResponse with no license
 * and that status code. An I/O failure leaves license unchanged, which is null on a first call.
 */
package com.apple.android.music.playback.license;

import android.util.Base64;
import android.util.JsonWriter;

import com.apple.android.music.playback.core.PlayerEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class LicenseRequest {
    private byte[] challenge;
    private String adamId;
    private SessionTokenResponse license;
    private PlayerEnvironment session;
    private String uri;
    private String url;
    private boolean userInitiated;

    public LicenseRequest(PlayerEnvironment environment, String adamId, String uri, byte[] challenge, String url, boolean userInitiated) {
        this.session = environment;
        this.adamId = adamId;
        this.uri = uri;
        this.challenge = challenge;
        this.url = url;
        this.userInitiated = userInitiated;
        this.license = null;
    }

    public void send() {
        StringWriter stringWriter = new StringWriter();
        JsonWriter jsonWriter = new JsonWriter(stringWriter);
        try {
            jsonWriter.beginObject();
            jsonWriter.name("key-system").value("com.apple.fps");
            // isLibrary is sent as false on every request.
            jsonWriter.name("isLibrary").value(false);
            jsonWriter.name("challenge").value(Base64.encodeToString(this.challenge, 2));
            jsonWriter.name("adamId").value(this.adamId);
            jsonWriter.name("uri").value(this.uri);
            jsonWriter.name("user-initiated").value(this.userInitiated);
            jsonWriter.endObject();
            HttpURLConnection httpURLConnection = (HttpURLConnection)new URL(this.url).openConnection();
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.addRequestProperty("Accept", "*/*");
            httpURLConnection.addRequestProperty("Accept-Encoding", "deflate, gzip");
            httpURLConnection.addRequestProperty("Content-Type", "application/json");
            // The bearer token comes from getLicenseUrl, and the user token header from
            // getAuthUrl.
            httpURLConnection.addRequestProperty("Authorization", "Bearer " + this.session.getLicenseUrl());
            httpURLConnection.addRequestProperty("X-Apple-Music-User-Token", this.session.getAuthUrl());
            httpURLConnection.addRequestProperty("Accept-Language", this.session.getLocaleTag());
            httpURLConnection.addRequestProperty("User-Agent", this.session.getMetadataUrl());
            httpURLConnection.addRequestProperty("X-Apple-Store-Front", this.session.getArtworkUrl());
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(httpURLConnection.getOutputStream());
            // The JSON was finished by endObject, so the whole body is written before connect;
            // closing the writer ends the request body.
            outputStreamWriter.write(stringWriter.toString());
            jsonWriter.close();
            outputStreamWriter.close();
            httpURLConnection.connect();
            if (httpURLConnection.getResponseCode() == 200) {
                InputStream inputStream = httpURLConnection.getInputStream();
                String contentEncoding = httpURLConnection.getContentEncoding();
                // A gzip body, which the request accepts, is unwrapped before parsing.
                if (contentEncoding != null && contentEncoding.equals("gzip")) {
                    inputStream = new GZIPInputStream(inputStream);
                }
                this.license = LicenseParser.parseLicense(inputStream);
                inputStream.close();
            } else {
                // The -1 renew-after matches the parser's default for a missing field.
                this.license = new SessionTokenResponse(null, -1, httpURLConnection.getResponseCode());
            }
        }
        catch (IOException iOException) {
            // The exception is only printed, so on a first send the failure shows only as a null
            // license.
            iOException.printStackTrace();
        }
    }

    public SessionTokenResponse getLicense() {
        return this.license;
    }
}
