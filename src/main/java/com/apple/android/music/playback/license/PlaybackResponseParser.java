/*
 * Parses a playback response JSON into a PlaybackResponse. parsePlayback reads the top-level
 * songList, failureType and customerMessage members and skips the rest. readSongs handles the song
 * entry and hands its assets member to readAssets. readAssets builds each asset with readAsset and
 * keeps only those readAsset returns.
 */
package com.apple.android.music.playback.license;

import android.util.JsonReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class PlaybackResponseParser {
    public static PlaybackResponse parsePlayback(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        JsonReader jsonReader = new JsonReader(bufferedReader);
        try {
            // The list stays null when songList is missing or empty, and the two strings stay
            // empty when their members are absent.
            List<AssetInfo> list = null;
            String customerMessage = "";
            String failureType = "";
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                if (name.equals("songList")) {
                    list = PlaybackResponseParser.readSongs(jsonReader);
                    continue;
                }
                if (name.equals("failureType")) {
                    failureType = jsonReader.nextString();
                    continue;
                }
                if (name.equals("customerMessage")) {
                    customerMessage = jsonReader.nextString();
                    continue;
                }
                jsonReader.skipValue();
            }
            jsonReader.endObject();
            return new PlaybackResponse(list, failureType, customerMessage);
        }
        finally {
            // Closes the reader, and the stream under it, on every path.
            jsonReader.close();
        }
    }

    // Reads only the first entry of the song list and copies its key urls and id onto every asset.
    private static List<AssetInfo> readSongs(JsonReader jsonReader) throws IOException {
        List<AssetInfo> list = null;
        // songId is read as an int and later stored through setLocalSize as a long.
        int songId = 0;
        // Only one song object is read. A second element makes endArray throw; an empty array gives
        // no assets.
        jsonReader.beginArray();
        if (!jsonReader.hasNext()) {
            jsonReader.endArray();
            return list;
        }
        String certUrl = "";
        String keyServerUrl = "";
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            if (name.equals("hls-key-cert-url")) {
                certUrl = jsonReader.nextString();
                continue;
            }
            if (name.equals("hls-key-server-url")) {
                keyServerUrl = jsonReader.nextString();
                continue;
            }
            if (name.equals("songId")) {
                songId = jsonReader.nextInt();
                continue;
            }
            if (name.equals("assets")) {
                // The url and id members may come before or after assets, because they are applied
                // only after the whole object has been read.
                list = PlaybackResponseParser.readAssets(jsonReader);
                continue;
            }
            jsonReader.skipValue();
        }
        jsonReader.endObject();
        jsonReader.endArray();
        // A missing assets member leaves list null, and it is returned as null.
        if (list != null) {
            for (AssetInfo assetInfo : list) {
                assetInfo.setLocalPath(certUrl);
                assetInfo.setExtra(keyServerUrl);
                assetInfo.setLocalSize(songId);
            }
        }
        return list;
    }

    private static List<AssetInfo> readAssets(JsonReader jsonReader) throws IOException {
        ArrayList<AssetInfo> arrayList = new ArrayList<AssetInfo>();
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            AssetInfo assetInfo = PlaybackResponseParser.readAsset(jsonReader);
            // Dropped assets are skipped, so the list may be empty but is never null.
            if (assetInfo == null) continue;
            arrayList.add(assetInfo);
        }
        jsonReader.endArray();
        return arrayList;
    }

    // Returns null for assets whose flavor is not a cbcp one.
    private static AssetInfo readAsset(JsonReader jsonReader) throws IOException {
        String name;
        jsonReader.beginObject();
        // Members missing from the asset keep these defaults, zero size and empty strings, so an
        // asset without a flavor is dropped.
        long fileSize = 0;
        String flavor = "";
        String url = "";
        String downloadKey = "";
        String artworkUrl = "";
        do {
            if (!jsonReader.hasNext()) {
                jsonReader.endObject();
                // cbcp may appear anywhere in the flavor string, not only as its whole value.
                if (!flavor.contains("cbcp")) return null;
                return new AssetInfo(flavor, url, downloadKey, artworkUrl, fileSize);
            }
            name = jsonReader.nextName();
            if (name.equals("flavor")) {
                flavor = jsonReader.nextString();
                continue;
            }
            if (name.equals("URL")) {
                url = jsonReader.nextString();
                continue;
            }
            if (name.equals("downloadKey")) {
                downloadKey = jsonReader.nextString();
                continue;
            }
            if (name.equals("artworkURL")) {
                artworkUrl = jsonReader.nextString();
                continue;
            }
            if (name.equals("file-size")) {
                // nextInt throws NumberFormatException for a size outside int range, and that
                // exception propagates out of parsePlayback.
                fileSize = jsonReader.nextInt();
                continue;
            }
            jsonReader.skipValue();
        } while (true);
    }
}
