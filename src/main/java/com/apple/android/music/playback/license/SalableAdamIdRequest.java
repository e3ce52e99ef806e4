/*
 * Asks the playback endpoint for the assets of one adamId and keeps the parsed PlaybackResponse.
 * send writes a one-member JSON body and POSTs it with bearer, user token, language, user-agent
 * and store-front headers from the PlayerEnvironment. A 200 reply, unwrapped if gzip, goes to
 * PlaybackResponseParser. Any other status becomes a response with no songs and the status code in
 * its failure type. An I/O failure leaves response unchanged.
 */
package com.apple.android.music.playback.license;

import android.util.JsonWriter;

import com.apple.android.music.playback.core.PlayerEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class SalableAdamIdRequest {
    /**
     * Name of the only member in the request body.
     */
    private static String salableKey = "salableAdamId";
    private long adamId;
    private PlaybackResponse response;
    private PlayerEnvironment session;

    public SalableAdamIdRequest(PlayerEnvironment environment, long adamId) {
        this.session = environment;
        this.adamId = adamId;
        this.response = null;
    }

    public void send() {
        StringWriter stringWriter = new StringWriter();
        JsonWriter jsonWriter = new JsonWriter(stringWriter);
        try {
            jsonWriter.beginObject();
            // adamId is written as a JSON number, not a string.
            jsonWriter.name(salableKey).value(this.adamId);
            jsonWriter.endObject();
            // The host can be replaced through the music.play system property, and the fixed path
            // is appended to it.
            HttpURLConnection httpURLConnection = (HttpURLConnection)new URL(System.getProperty("music.play", "https://play.itunes.apple.com") + "/WebObjects/MZPlay.woa/wa/webPlayback").openConnection();
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.addRequestProperty("Accept", "application/json");
            httpURLConnection.addRequestProperty("Accept-Encoding", "deflate, gzip");
            httpURLConnection.addRequestProperty("Content-Type", "application/json");
            httpURLConnection.addRequestProperty("Authorization", "Bearer " + this.session.getLicenseUrl());
            httpURLConnection.addRequestProperty("X-Apple-Music-User-Token", this.session.getAuthUrl());
            httpURLConnection.addRequestProperty("Accept-Language", this.session.getLocaleTag());
            httpURLConnection.addRequestProperty("User-Agent", this.session.getMetadataUrl());
            httpURLConnection.addRequestProperty("X-Apple-Store-Front", this.session.getArtworkUrl());
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(httpURLConnection.getOutputStream());
            outputStreamWriter.write(stringWriter.toString());
            jsonWriter.close();
            outputStreamWriter.close();
            httpURLConnection.connect();
            if (httpURLConnection.getResponseCode() == 200) {
                InputStream inputStream = httpURLConnection.getInputStream();
                String contentEncoding = httpURLConnection.getContentEncoding();
                if (contentEncoding != null && contentEncoding.equals("gzip")) {
                    inputStream = new GZIPInputStream(inputStream);
                }
                this.response = PlaybackResponseParser.parsePlayback(inputStream);
                inputStream.close();
            } else {
                // The status code is appended to the failure type text, so a 404 reply ends that
                // text with 404.
                this.response = new PlaybackResponse(null, "HTTPE ERROR: " + httpURLConnection.getResponseCode(), "HTTP ERROR");
            }
        }
        catch (IOException iOException) {
            // The exception is only printed, so a failed first send leaves getResponse returning
            // null.
            iOException.printStackTrace();
        }
    }

    /**
     * Returns null until a send has received a status.
     */
    public PlaybackResponse getResponse() {
        return this.response;
    }
}
