/*
 * Downloads a certificate over HTTP GET with headers taken from a PlayerEnvironment, keeps the
 * body in memory and writes it to a fixed file in the getFoothillDir directory. fetch must run
 * before getData. It reads the whole body into a buffer sized by Content-Length and unwraps gzip;
 * any I/O failure sets data to null, so nothing is saved. A non-200 status leaves data as it was.
 */
package com.apple.android.music.playback.license;

import com.apple.android.music.playback.core.PlayerEnvironment;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class CertDownloader {
    private byte[] data;
    private PlayerEnvironment session;
    private String url;

    public CertDownloader(PlayerEnvironment environment, String url) {
        this.session = environment;
        this.url = url;
        this.data = null;
    }

    public void fetch() {
        try {
            HttpURLConnection connection = (HttpURLConnection)new URL(this.url).openConnection();
            connection.setRequestMethod("GET");
            // With caching off, each fetch goes to the server.
            connection.setUseCaches(false);
            connection.addRequestProperty("Accept", "*/*");
            connection.addRequestProperty("Accept-Encoding", "deflate, gzip");
            connection.addRequestProperty("Accept-Language", this.session.getLocaleTag());
            // User-Agent is filled from getMetadataUrl, and X-Apple-Store-Front from
            // getArtworkUrl.
            connection.addRequestProperty("User-Agent", this.session.getMetadataUrl());
            connection.addRequestProperty("X-Apple-Store-Front", this.session.getArtworkUrl());
            connection.connect();
            if (connection.getResponseCode() == 200) {
                // Content-Length is -1 when the server does not send it. Then, like a zero length,
                // no buffer is made and the read loop is skipped, so on a first call data stays
                // null and nothing is saved.
                int contentLength = connection.getContentLength();
                if (contentLength > 0) {
                    this.data = new byte[contentLength];
                }
                InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                int offset = 0;
                while (offset < contentLength) {
                    // read may return fewer bytes than asked for, so offset advances until the
                    // declared length is filled.
                    int read = inputStream.read(this.data, offset, contentLength - offset);
                    if (read < 0) {
                        // A body shorter than Content-Length fails here, and the catch below
                        // clears data.
                        throw new IOException("Unexpected end of stream");
                    }
                    offset += read;
                }
                inputStream.close();
                // A gzip body, which the request accepts, is unwrapped once it is read whole, so the
                // certificate itself is kept and saved.
                if (this.data != null && "gzip".equals(connection.getContentEncoding())) {
                    InputStream gzipStream = new GZIPInputStream(new ByteArrayInputStream(this.data));
                    ByteArrayOutputStream certificate = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int read; (read = gzipStream.read(buffer)) != -1; ) {
                        certificate.write(buffer, 0, read);
                    }
                    gzipStream.close();
                    this.data = certificate.toByteArray();
                }
            }
        }
        catch (ProtocolException protocolException) {
            protocolException.printStackTrace();
            this.data = null;
        }
        catch (MalformedURLException malformedURLException) {
            malformedURLException.printStackTrace();
            this.data = null;
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            this.data = null;
        }
        // Saving happens only after a complete download; a failed save is only printed, and
        // getData still returns the bytes.
        if (this.data != null) {
            this.saveToFile();
        }
    }

    /**
     * Returns null before fetch succeeds and after any failed fetch.
     */
    public byte[] getData() {
        return this.data;
    }

    private void saveToFile() {
        // A fresh download replaces any earlier file of the same name.
        File file = new File(this.session.getFoothillDir(), "fps-prod.crt");
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file, false);
            fileOutputStream.write(this.data);
            fileOutputStream.close();
            return;
        }
        catch (FileNotFoundException fileNotFoundException) {
            fileNotFoundException.printStackTrace();
            return;
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
        }
    }
}
