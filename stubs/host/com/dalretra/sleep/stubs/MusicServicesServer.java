/*
 * Stand-in for the music services the playback library calls, which can't be had here: the catalog,
 * the playback-asset service (webPlayback), the key certificate and licence, the play-activity service
 * and the reachability ping. One MockWebServer whose dispatcher answers each request from the small
 * catalog it holds and from the AAC tones in stubs/music (ADTS; tone-a3 220 Hz 3 s, tone-c4 262 Hz 4 s,
 * tone-e4 330 Hz 2 s, tone-g4 392 Hz 3 s; made with
 * "sox -n -r 22050 -c 1 -b 16 t.wav synth SECONDS sine HZ fade 0.05 SECONDS 0.1 vol 0.5" and
 * "ffmpeg -i t.wav -c:a aac -b:a 16k -f adts tone-NOTE.aac"), served as HLS media playlists of
 * one-second segments cut at frame boundaries. The songs are clear assets (no key server, plain segments)
 * except "Soft Static", a protected asset: FairPlay key URLs and segments AES-128 encrypted with a content key
 * that nothing hands out, since the licence route, like any licence server's stand-in, always refuses.
 * key-cert.der is a self-signed certificate made with openssl.
 * start() runs one server for the whole JVM and points the library's service settings at it.
 */
package com.dalretra.sleep.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class MusicServicesServer extends Dispatcher {
    /** The catalog id of the app's session music. */
    public static final String SESSION_PLAYLIST_ID = "pl.sleep-session";
    /** The settings the library reads its service bases from (system properties). */
    public static final String CATALOG = "music.catalog", PLAY = "music.play", ACTIVITY = "music.activity",
            PING = "music.ping";

    /** The storefront of every user of this server. */
    public static final String STOREFRONT = "us";

    private static final File DATA = new File("stubs/music");
    /** The status of a refused licence. */
    private static final int LICENSE_REFUSED = -1;
    private static final String USER_TOKEN = "X-Apple-Music-User-Token";
    private static MusicServicesServer instance;

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Song> songs = new LinkedHashMap<>();
    private final Map<String, Container> albums = new LinkedHashMap<>();
    private final Map<String, Container> playlists = new LinkedHashMap<>();
    private final List<JsonObject> playEvents = new CopyOnWriteArrayList<>();
    private final byte[] certificate;

    private MusicServicesServer() throws IOException {
        addSong("1101", "Harbor at Dusk", "Lowtide", "Slow Water", "tone-a3.aac", false);
        addSong("1102", "Drifting Reeds", "Lowtide", "Slow Water", "tone-c4.aac", false);
        addSong("1103", "Quiet Lantern", "Mira Fen", "Night Rooms", "tone-e4.aac", false);
        addSong("1104", "Soft Static", "Mira Fen", "Night Rooms", "tone-g4.aac", true);
        albums.put("2101", new Container("2101", "albums", "album", "Slow Water", "Lowtide", "1101", "1102"));
        albums.put("2102", new Container("2102", "albums", "album", "Night Rooms", "Mira Fen", "1103", "1104"));
        playlists.put(SESSION_PLAYLIST_ID, new Container(SESSION_PLAYLIST_ID, "playlists", "playlist",
                "Sleep Session", "Sleep", "1103", "1101", "1102"));
        certificate = Files.readAllBytes(new File(DATA, "key-cert.der").toPath());
    }

    /** Starts the JVM's one server (once) and sets the library's service settings to it. */
    public static synchronized MusicServicesServer start() throws IOException {
        if (instance == null) {
            instance = new MusicServicesServer();
            instance.server.setDispatcher(instance);
            instance.server.start();
            String base = instance.server.url("").toString().replaceAll("/$", "");
            System.setProperty(CATALOG, base);
            System.setProperty(PLAY, base);
            System.setProperty(ACTIVITY, base);
            // The library pings with a command; this one opens a TCP connection to the server.
            System.setProperty(PING, "bash -c exec<>/dev/tcp/" + instance.server.getHostName() + "/"
                    + instance.server.getPort());
        }
        return instance;
    }

    /** A developer token this server accepts: an (unsigned) JWT that expires in an hour. */
    public static String developerToken() {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String claims = "{\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /** The play-activity events received so far, each a JSON object of the posted "data" array. */
    public List<JsonObject> playEvents() {
        return playEvents;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        List<String> path = url.pathSegments();
        try {
            if (url.encodedPath().equals("/v1/me/storefront")) {
                return authorized(request, "Music-User-Token") ? storefront() : new MockResponse().setResponseCode(401);
            }
            // Only the "us" storefront is answered; a catalog path for any other storefront falls
            // through to 404.
            if (path.size() == 4 && path.get(0).equals("v1") && path.get(1).equals("catalog")
                    && path.get(2).equals(STOREFRONT) && request.getMethod().equals("GET")) {
                return authorized(request, null) ? catalog(path.get(3), url.queryParameter("ids"))
                        : new MockResponse().setResponseCode(401);
            }
            if (url.encodedPath().equals("/WebObjects/MZPlay.woa/wa/webPlayback") && request.getMethod().equals("POST")) {
                return authorized(request, USER_TOKEN) ? webPlayback(url, body(request)) : new MockResponse().setResponseCode(401);
            }
            if (url.encodedPath().equals("/key/cert")) {
                return new MockResponse().setBody(new Buffer().write(certificate));
            }
            if (url.encodedPath().equals("/key/license") && request.getMethod().equals("POST")) {
                return authorized(request, USER_TOKEN) ? license() : new MockResponse().setResponseCode(401);
            }
            if (url.encodedPath().equals("/play") && request.getMethod().equals("POST")) {
                return authorized(request, USER_TOKEN) ? playActivity(request) : new MockResponse().setResponseCode(401);
            }
            if (path.size() == 3 && path.get(0).equals("hls") && songs.containsKey(path.get(1))) {
                return hls(songs.get(path.get(1)), path.get(2));
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            // A malformed request, such as a webPlayback body without salableAdamId or a segment
            // name like x.aac, gets 400 with the exception text rather than a JSON errors array.
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e));
        }
        return new MockResponse().setResponseCode(404);
    }

    /** A developer token is a JWT whose "exp" is still ahead; all but the catalog also need a user token. */
    private static boolean authorized(RecordedRequest request, String userTokenHeader) {
        String authorization = request.getHeader("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) return false;
        String[] parts = authorization.substring(7).split("\\.", -1);
        if (parts.length != 3) return false;
        try {
            JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            // Only the expiry is read: the token's signature is never checked, as the real API
            // does. A missing exp throws and counts as refused.
            if (claims.get("exp").getAsLong() * 1000 < System.currentTimeMillis()) return false;
        } catch (RuntimeException e) {
            return false;
        }
        if (userTokenHeader == null) return true;
        String user = request.getHeader(userTokenHeader);
        return user != null && !user.isEmpty();
    }

    private MockResponse storefront() {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("defaultLanguageTag", "en-US");
        JsonArray data = new JsonArray();
        data.add(resource(STOREFRONT, "storefronts", attributes));
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return json(reply);
    }

    private MockResponse catalog(String kind, String ids) {
        Map<String, ?> held = kind.equals("songs") ? songs : kind.equals("albums") ? albums
                : kind.equals("playlists") ? playlists : kind.equals("music-videos") ? Map.of() : null;
        if (held == null) return new MockResponse().setResponseCode(404);
        JsonArray data = new JsonArray();
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            Object resource = held.get(id);
            if (resource instanceof Song) data.add(((Song) resource).toJson());
            if (resource instanceof Container) data.add(((Container) resource).toJson());
        }
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return json(reply);
    }

    private MockResponse webPlayback(HttpUrl url, JsonObject body) {
        Song song = songs.get(body.get("salableAdamId").getAsString());
        JsonArray songList = new JsonArray();
        if (song != null) {
            JsonObject asset = new JsonObject();
            asset.addProperty("flavor", "30:cbcp64");
            asset.addProperty("URL", url.resolve("/hls/" + song.id + "/index.m3u8").toString());
            asset.addProperty("downloadKey", "");
            asset.addProperty("file-size", song.data.length);
            JsonArray assets = new JsonArray();
            assets.add(asset);
            JsonObject entry = new JsonObject();
            entry.addProperty("songId", Integer.parseInt(song.id));
            if (song.secure) {
                entry.addProperty("hls-key-cert-url", url.resolve("/key/cert").toString());
                entry.addProperty("hls-key-server-url", url.resolve("/key/license").toString());
            }
            entry.add("assets", assets);
            songList.add(entry);
        }
        JsonObject reply = new JsonObject();
        reply.add("songList", songList);
        return json(reply);
    }

    /** A licence server's stand-in refuses every challenge: a failure status and no licence. */
    private MockResponse license() {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", LICENSE_REFUSED);
        return json(reply);
    }

    private MockResponse playActivity(RecordedRequest request) throws IOException {
        InputStream in = request.getBody().inputStream();
        if ("gzip".equals(request.getHeader("Content-Encoding"))) in = new GZIPInputStream(in);
        JsonObject batch = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement event : batch.getAsJsonArray("data")) {
            playEvents.add(event.getAsJsonObject());
        }
        return new MockResponse();
    }

    /**
     * index.m3u8 lists the song's segments; N.aac is segment N, for a protected song AES-128 encrypted with the
     * song's content key and the segment's media sequence number as IV.
     */
    private MockResponse hls(Song song, String name) throws GeneralSecurityException {
        List<int[]> segments = song.segments();
        if (name.equals("index.m3u8")) {
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n");
            double longest = 0;
            for (int[] segment : segments) longest = Math.max(longest, song.seconds(segment[2]));
            playlist.append("#EXT-X-TARGETDURATION:").append((int) Math.ceil(longest)).append("\n#EXT-X-MEDIA-SEQUENCE:0\n");
            if (song.secure) playlist.append("#EXT-X-KEY:METHOD=AES-128,URI=\"skd://").append(song.id).append("\"\n");
            for (int i = 0; i < segments.size(); i++) {
                playlist.append(String.format(Locale.US, "#EXTINF:%.3f,\n%d.aac\n", song.seconds(segments.get(i)[2]), i));
            }
            playlist.append("#EXT-X-ENDLIST\n");
            return new MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody(playlist.toString());
        }
        int index = name.endsWith(".aac") ? Integer.parseInt(name.substring(0, name.length() - 4)) : -1;
        if (index < 0 || index >= segments.size()) return new MockResponse().setResponseCode(404);
        int[] segment = segments.get(index);
        if (!song.secure) {
            return new MockResponse().setHeader("Content-Type", "audio/aac")
                    .setBody(new Buffer().write(song.data, segment[0], segment[1] - segment[0]));
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(song.key, "AES"),
                new IvParameterSpec(ByteBuffer.allocate(16).putLong(8, index).array()));
        return new MockResponse().setHeader("Content-Type", "audio/aac")
                .setBody(new Buffer().write(cipher.doFinal(song.data, segment[0], segment[1] - segment[0])));
    }

    private static JsonObject body(RecordedRequest request) {
        return JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
    }

    private static MockResponse json(JsonObject reply) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(new Gson().toJson(reply));
    }

    private void addSong(String id, String title, String artist, String album, String tone, boolean secure)
            throws IOException {
        songs.put(id, new Song(id, title, artist, album, Files.readAllBytes(new File(DATA, tone).toPath()), secure));
    }

    private final class Song {
        final String id, title, artist, album;
        final byte[] data;
        final boolean secure;
        final int sampleRate;
        final byte[] key = new byte[16];

        Song(String id, String title, String artist, String album, byte[] data, boolean secure) {
            this.id = id;
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.data = data;
            this.secure = secure;
            new SecureRandom().nextBytes(key);
            // ADTS: the sampling-frequency index sits in bits 2-5 of the third header byte.
            this.sampleRate = new int[]{96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000,
                    11025, 8000, 7350}[(data[2] & 0x3C) >> 2];
        }

        double seconds(int frames) {
            return frames * 1024.0 / sampleRate;
        }

        /** {start, end, frames} per segment: whole ADTS frames, about one second each. */
        List<int[]> segments() {
            List<int[]> segments = new ArrayList<>();
            int start = 0, frames = 0;
            for (int offset = 0; offset < data.length; ) {
                offset += ((data[offset + 3] & 0x03) << 11) | ((data[offset + 4] & 0xFF) << 3) | ((data[offset + 5] & 0xE0) >> 5);
                if (++frames * 1024 >= sampleRate || offset >= data.length) {
                    segments.add(new int[]{start, offset, frames});
                    start = offset;
                    frames = 0;
                }
            }
            return segments;
        }

        JsonObject toJson() {
            int frames = 0;
            for (int[] segment : segments()) frames += segment[2];
            JsonObject attributes = new JsonObject();
            attributes.addProperty("name", title);
            attributes.addProperty("artistName", artist);
            attributes.addProperty("albumName", album);
            attributes.addProperty("durationInMillis", Math.round(seconds(frames) * 1000));
            attributes.add("playParams", playParams(id, "song"));
            return resource(id, "songs", attributes);
        }
    }

    private final class Container {
        final String id, type, kind, name, curator;
        final String[] songIds;

        Container(String id, String type, String kind, String name, String curator, String... songIds) {
            this.id = id;
            this.type = type;
            this.kind = kind;
            this.name = name;
            this.curator = curator;
            this.songIds = songIds;
        }

        JsonObject toJson() {
            JsonObject attributes = new JsonObject();
            attributes.addProperty("name", name);
            attributes.addProperty(kind.equals("album") ? "artistName" : "curatorName", curator);
            attributes.addProperty("trackCount", songIds.length);
            attributes.add("playParams", playParams(id, kind));
            JsonArray tracks = new JsonArray();
            // All tracks are inlined with no "next" link, where the catalog API splits a long
            // tracks relationship into pages.
            for (String songId : songIds) tracks.add(songs.get(songId).toJson());
            JsonObject trackData = new JsonObject();
            trackData.add("data", tracks);
            JsonObject relationships = new JsonObject();
            relationships.add("tracks", trackData);
            JsonObject resource = resource(id, type, attributes);
            resource.add("relationships", relationships);
            return resource;
        }
    }

    private static JsonObject playParams(String id, String kind) {
        JsonObject playParams = new JsonObject();
        playParams.addProperty("id", id);
        playParams.addProperty("kind", kind);
        return playParams;
    }

    private static JsonObject resource(String id, String type, JsonObject attributes) {
        JsonObject resource = new JsonObject();
        resource.addProperty("id", id);
        resource.addProperty("type", type);
        resource.add("attributes", attributes);
        return resource;
    }
}
