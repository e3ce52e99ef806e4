/*
 * Stores play activity events locally and uploads them in batches as a single gzip-compressed JSON
 * POST. recordEvent writes into the ReportingDatabase. sendPending reads back every stored event,
 * and buildPayload streams them through writeEvent and its id, container and track-info helpers
 * into an in-memory gzip buffer. The request carries the user agent and the developer and user
 * tokens from the PlayerEnvironment. The store is cleared only after an HTTP 200. Every exception
 * during sending is swallowed, so on failure clearEvents is not called and the same events are
 * picked up on the next sendPending.
 */
package com.apple.android.music.playback.reporting;

import android.util.Base64;
import android.util.JsonWriter;

import com.apple.android.music.playback.core.PlayerEnvironment;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

final class PlayActivityReporter {

    /**
     * The base address can be overridden through the music.activity system property, and "/play"
     * is appended to whichever base is used.
     */
    private final static String REPORTING_URL =
            System.getProperty("music.activity", "https://universal-activity-service.itunes.apple.com") + "/play";

    private final static int TIMEOUT_MS = 10000;

    private final PlayerEnvironment config;

    /**
     * Owned by this reporter: it is created in the constructor and closed in close().
     */
    private final ReportingDatabase eventStore;

    PlayActivityReporter(PlayerEnvironment config) {
        this.config = config;
        eventStore = new ReportingDatabase(config);
    }

    /**
     * True for event type 1, and for event type 0 only when its end reason type is 3; every other
     * combination is not reportable.
     */
    boolean isReportable(PlayActivityEvent event) {
        return (event.eventType == 1 ||
                event.eventType == 0 && event.eventEndReasonType == 3);
    }

    /**
     * Null events are dropped silently rather than stored.
     */
    void recordEvent(PlayActivityEvent event) {
        if (event == null) return;
        String.format("Recording play activity event: %s", event);
        eventStore.insertEvent(event);
    }

    /**
     * Fixed at 90 000 ms, computed here as 90 * 1000.
     */
    long getFlushIntervalMillis() {
        return 90 * 1000;
    }

    void sendPending() {
        // A null or empty result from the store ends the call before any payload is built or
        // connection opened.
        List<PlayActivityEvent> events = eventStore.queryEvents();
        if (events == null || events.isEmpty()) {
            return;
        }
        String.format("Sending %d play activity events", events.size());
        HttpURLConnection conn = null;
        OutputStream out = null;
        try {
            // The whole body is built and compressed before the connection is opened, so a
            // serialization failure never reaches the network.
            byte[] payload = buildPayload(events, config);
            conn = (HttpURLConnection) new URL(REPORTING_URL).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", config.getUserAgent());
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Content-Encoding", "gzip");
            conn.addRequestProperty("Authorization", "Bearer " + config.getDeveloperToken());
            conn.addRequestProperty("X-Apple-Music-User-Token", config.getUserToken());
            conn.setDoOutput(true);
            // Fixed-length streaming needs the exact byte count, which is the size of the already
            // compressed payload.
            conn.setFixedLengthStreamingMode(payload.length);
            out = conn.getOutputStream();
            out.write(payload);
            // The stream is closed to finish the body before getResponseCode is read.
            out.close();
            int responseCode = conn.getResponseCode();
            // Only exactly 200 clears the store; any other status, including other 2xx codes,
            // leaves the events to be sent again.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try {
                    eventStore.clearEvents();
                } catch (Exception ignore) { }
            }
        } catch (Exception ignore) {
        } finally {
            try {
                // Covers the path where write throws before the close above ran.
                if (out != null) out.close();
            } catch (IOException ignore) { }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ignore) { }
            }
        }
    }

    void close() {
        eventStore.close();
    }

    private static byte[] buildPayload(List<PlayActivityEvent> events, PlayerEnvironment config)
            throws IOException {
        // The JSON text goes through a buffered UTF-8 writer into the gzip stream, which writes
        // compressed bytes into byteStream.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        GZIPOutputStream gzipStream = new GZIPOutputStream(byteStream);
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(
                new BufferedOutputStream(gzipStream), "UTF-8"));
        // Envelope shape: {"client_id":"ANDROID","event_type":"SDK_PLAY","data":[one object per
        // event]}.
        writer.beginObject();
        writer.name("client_id").value("ANDROID");
        writer.name("event_type").value("SDK_PLAY");
        writer.name("data");
        writer.beginArray();
        for (PlayActivityEvent event : events) {
            writeEvent(writer, event, config);
        }
        writer.endArray();
        writer.endObject();
        // The flush pushes buffered characters into the gzip stream, and finish then writes the
        // gzip trailer into byteStream so the bytes returned are complete.
        writer.flush();
        gzipStream.finish();
        writer.close();
        return byteStream.toByteArray();
    }

    /**
     * Writes one event object. Which optional fields appear depends on eventType, containerType,
     * itemDuration and null checks on the event.
     */
    private static void writeEvent(JsonWriter writer, PlayActivityEvent event,
                                   PlayerEnvironment config) throws IOException {
        writer.beginObject();
        writer.name("event-type").value(event.eventType);
        writer.name("ids");
        writeIds(writer, event);
        if (event.containerType != 0) {
            writer.name("container-ids");
            writeContainerIds(writer, event);
        }
        // Event type 1 gets only the reason hint, while every other type gets the end position and
        // end reason instead.
        if (event.eventType == 1) {
            writer.name("event-reason-hint-type").value(event.eventReasonHintType);
        }
        writer.name("container-type").value(event.containerType);
        writer.name("device-name").value("");
        if (event.itemDuration > 0) {
            writer.name("media-duration-in-milliseconds").value(event.itemDuration);
        }
        if (event.eventType != 1) {
            writer.name("end-position-in-milliseconds").value(event.itemEndPosition);
            writer.name("end-reason-type").value(event.eventEndReasonType);
        }
        writer.name("feature-name").value(event.featureName);
        writer.name("media-type").value(event.itemMediaType);
        // Measured at upload time, not at recording: an event stored 5 000 ms before sending
        // reports 5000.
        writer.name("milliseconds-since-play").value(System.currentTimeMillis() - event.timestamp);
        writer.name("offline").value(event.offline);
        writer.name("source-type").value(0);
        writer.name("start-position-in-milliseconds").value(event.itemStartPosition);
        writer.name("type").value(event.itemType);
        // Integer division by 1000, so a timeZoneOffset of 3 600 000 is written as 3600.
        writer.name("utc-offset-in-seconds").value(event.timeZoneOffset / 1000);
        writer.name("sb-enabled").value(true);
        // persistentId must be non-null. An exception here aborts the whole payload, and
        // sendPending swallows it without sending.
        writer.name("persistent-id").value(event.persistentId.toString());
        if (event.recommendationId != null) {
            writer.name("reco-data").value(event.recommendationId);
        }
        if (event.trackInfo != null && !event.trackInfo.isEmpty()) {
            writer.name("track-info");
            writeTrackInfo(writer, event);
        }
        if (event.timedMetadata != null) {
            String encodedMetadata =
                    Base64.encodeToString(event.timedMetadata, Base64.DEFAULT);
            writer.name("timed-metadata").value(encodedMetadata);
        }
        writer.name("build-version").value(config.getUserAgent());
        writer.name("private-enabled").value(event.privateEnabled);
        writer.name("bundle-id").value(event.clientAppPackageName);
        writer.name("bundle-version").value(event.clientAppVersion);
        writer.name("developer-token").value(config.getDeveloperToken());
        writer.name("user-token").value(config.getUserToken());
        writer.endObject();
    }

    /**
     * adamId is a Long compared against 0 by unboxing, so a null itemSubscriptionId throws inside
     * this method.
     */
    private static void writeIds(JsonWriter writer, PlayActivityEvent event) throws IOException {
        Long adamId = event.itemSubscriptionId;
        Long cloudId = event.itemCloudId;
        writer.beginObject();
        // A radio container (type 1) or item type 8 writes a single id key. Every other case can
        // write several optional keys.
        if (event.containerType == 1) {
            writer.name("radio-adam-id").value(adamId);
        } else if (event.itemType == 8) {
            writer.name("auc-adam-id").value(adamId);
        } else {
            // For item type 11 the same adamId can appear both as show-adam-id and as
            // subscription-adam-id.
            if (event.itemType == 11) {
                writer.name("show-adam-id").value(adamId);
            }
            if (event.itemPurchaseId != 0) {
                writer.name("purchased-adam-id").value(event.itemPurchaseId);
            }
            if (adamId != 0) {
                writer.name("subscription-adam-id").value(adamId);
            }
            if (cloudId != 0) {
                writer.name("cloud-id").value(cloudId);
            }
        }
        writer.endObject();
    }

    /**
     * Only called when containerType is not 0. Values outside 1 to 5 produce an empty object.
     */
    private static void writeContainerIds(JsonWriter writer, PlayActivityEvent event)
            throws IOException {
        writer.beginObject();
        switch (event.containerType) {
            case 1:
                writer.name("station-id").value(event.stationId);
                if (event.stationHash != null) {
                    writer.name("station-hash").value(event.stationHash);
                }
                break;
            case 2:
                // A non-zero cloud playlist id takes precedence, and the global id is written only
                // when the cloud id is 0.
                if (event.playlistCloudId != 0) {
                    writer.name("cloud-playlist-id").value(event.playlistCloudId);
                } else {
                    writer.name("global-playlist-id").value(event.playlistGlobalId);
                }
                if (event.playlistVersionHash != null && !event.playlistVersionHash.isEmpty()) {
                    writer.name("playlist-version-hash").value(event.playlistVersionHash);
                }
                break;
            case 3:
                if (event.containerAdamId != 0) {
                    writer.name("album-adam-id").value(event.containerAdamId);
                }
                if (event.containerCloudAlbumId != null) {
                    writer.name("cloud-album-id").value(event.containerCloudAlbumId);
                }
                break;
            case 4:
                writer.name("artist-adam-id").value(event.containerAdamId);
                break;
            case 5:
                writer.name("season-id").value(event.containerAdamId);
                break;
        }
        writer.endObject();
    }

    /**
     * The map is raw, so keys are written with toString and values are checked by runtime type.
     */
    private static void writeTrackInfo(JsonWriter writer, PlayActivityEvent event)
            throws IOException {
        Map trackInfo = event.trackInfo;
        writer.beginObject();
        for (Object key : trackInfo.keySet()) {
            writer.name(key.toString());
            Object value = trackInfo.get(key);
            if (value == null) {
                writer.nullValue();
            } else if (value instanceof String) {
                writer.value((String) value);
            } else if (value instanceof Number) {
                writer.value((Number) value);
            } else if (value instanceof Boolean) {
                writer.value((boolean) value);
            } else {
                // Any other value type, for example a List, is written as JSON null rather than
                // serialized.
                writer.nullValue();
            }
        }
        writer.endObject();
    }
}
