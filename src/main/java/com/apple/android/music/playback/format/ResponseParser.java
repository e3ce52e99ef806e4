/*
 * Streams JSON responses with JsonReader and picks out their top-level data array, skipping every
 * other member. readSongMap parses each array element through SongJsonParser and keys the results
 * by title. readDataId returns only the id field of the first element. When data is absent,
 * readSongMap gives an empty map and readDataId gives null.
 */
package com.apple.android.music.playback.format;

import android.util.JsonReader;

import androidx.collection.ArrayMap;

import com.apple.android.music.playback.model.MediaItemGroup;
import com.apple.android.music.playback.model.SongJsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Map;

public final class ResponseParser {

    public static Map<String, MediaItemGroup> readSongMap(InputStream in) throws IOException {
        // Neither the reader nor the stream is closed here, so the caller keeps ownership of the
        // stream.
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        // This stays the immutable empty map when no data member appears.
        Map<String, MediaItemGroup> songMap = Collections.emptyMap();
        reader.beginObject();
        while (reader.hasNext()) {
            if ("data".equals(reader.nextName())) {
                songMap = readSongs(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return songMap;
    }

    public static String readDataId(InputStream in) throws IOException {
        String dataId = null;
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        reader.beginObject();
        while (reader.hasNext()) {
            if ("data".equals(reader.nextName())) {
                dataId = readFirstId(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return dataId;
    }

    private static Map<String, MediaItemGroup> readSongs(JsonReader reader) throws IOException {
        Map<String, MediaItemGroup> songs = new ArrayMap<>();
        reader.beginArray();
        while (reader.hasNext()) {
            MediaItemGroup songItem = SongJsonParser.parse(reader);
            // Items sharing a title collapse to the one read last.
            songs.put(songItem.getTitle(), songItem);
        }
        reader.endArray();
        return songs;
    }

    private static String readFirstId(JsonReader reader) throws IOException {
        String id = null;
        reader.beginArray();
        while (reader.hasNext()) {
            // Later elements are skipped whole with skipValue, which keeps the reader positioned
            // for endArray.
            if (id == null) {
                id = readId(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endArray();
        return id;
    }

    private static String readId(JsonReader reader) throws IOException {
        String id = null;
        reader.beginObject();
        while (reader.hasNext()) {
            // A missing id field leaves null; nextString also returns a numeric id in its text
            // form.
            if ("id".equals(reader.nextName())) {
                id = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return id;
    }
}
