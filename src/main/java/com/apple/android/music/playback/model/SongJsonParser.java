/*
 * Turns one catalog resource object into a group of media items by walking its JSON with a
 * streaming reader. The resource's id, type, attributes and relationships are read into a
 * MediaItem. When the resource is an album or playlist, its related tracks are collected into a
 * list that becomes the group; otherwise the resource itself is the group's only item. Related
 * resources are parsed by the same method, but without a track list, so only the top resource
 * collects tracks.
 */
package com.apple.android.music.playback.model;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads one resource of a catalog reply into a group of items.
 */
public final class SongJsonParser {

    /**
     * An album or playlist gives the group of its tracks, with group id 1 or 2; a song or music
     * video gives a group of itself, with group id 0. The group's title is the resource's id.
     */
    public static MediaItemGroup parse(JsonReader reader) throws IOException {
        final MediaItem resource = new MediaItem();
        final List<MediaItem> tracks = new ArrayList<>();
        final String kind = readResource(reader, resource, tracks);
        // An album's tracks inherit its id, title and artist, and each gets the album's track
        // count; for an album with 12 tracks every track gets 12, whatever trackNumber it carries.
        if ("albums".equals(kind)) {
            for (MediaItem track : tracks) {
                track.albumId = resource.storeId;
                track.albumTitle = resource.title;
                track.albumArtistName = resource.artistName;
                track.albumTrackCount = tracks.size();
            }
            return new MediaItemGroup(1, resource.storeId, tracks);
        } else if ("playlists".equals(kind)) {
            return new MediaItemGroup(2, resource.storeId, tracks);
        }
        // Any other type, including a missing one, gives a group of the resource alone.
        final List<MediaItem> items = new ArrayList<>(1);
        items.add(resource);
        return new MediaItemGroup(0, resource.storeId, items);
    }

    /**
     * Fills the item from the resource and returns the resource's type. Tracks of a container are
     * added to tracks, when it is given.
     */
    private static String readResource(JsonReader reader, MediaItem item, List<MediaItem> tracks) throws IOException {
        String kind = null;
        reader.beginObject();
        while (reader.hasNext()) {
            final String name = reader.nextName();
            if ("id".equals(name)) {
                item.storeId = reader.nextString();
            } else if ("type".equals(name)) {
                kind = reader.nextString();
            } else if ("attributes".equals(name)) {
                readAttributes(reader, item);
            } else if ("relationships".equals(name)) {
                readRelationships(reader, item, tracks);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // Item type 1 is a song and 2 a music video.
        item.type = "music-videos".equals(kind) ? 2 : 1;
        return kind;
    }

    private static void readAttributes(JsonReader reader, MediaItem item) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            final String name = reader.nextName();
            // A null value is skipped before any typed read, since nextString or nextInt on a null
            // token throws; the field keeps its default.
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
            } else if ("name".equals(name)) {
                item.title = reader.nextString();
            } else if ("albumName".equals(name)) {
                item.albumTitle = reader.nextString();
            } else if ("artistName".equals(name)) {
                item.artistName = reader.nextString();
            } else if ("composerName".equals(name)) {
                item.composerName = reader.nextString();
            } else if ("url".equals(name)) {
                item.url = reader.nextString();
            } else if ("durationInMillis".equals(name)) {
                item.duration = reader.nextLong();
            } else if ("trackNumber".equals(name)) {
                item.albumTrackNumber = reader.nextInt();
            } else if ("discNumber".equals(name)) {
                item.albumDiscNumber = reader.nextInt();
            } else if ("contentRating".equals(name)) {
                // Only explicit content is rated above the explicit threshold of 500.
                item.explicitContentRating = "explicit".equals(reader.nextString()) ? 1000 : 100;
            } else if ("hasLyrics".equals(name)) {
                item.lyricsAvailable = reader.nextBoolean();
            } else if ("releaseDate".equals(name)) {
                item.releaseDate = parseDate(reader.nextString());
            } else if ("genreNames".equals(name)) {
                // Only the first genre of the array is kept; later ones are still read so the
                // reader stays in step.
                reader.beginArray();
                while (reader.hasNext()) {
                    final String genre = reader.nextString();
                    if (item.genreName == null) {
                        item.genreName = genre;
                    }
                }
                reader.endArray();
            } else if ("artwork".equals(name)) {
                reader.beginObject();
                while (reader.hasNext()) {
                    // Only the artwork's url is kept; every other artwork field is skipped.
                    if ("url".equals(reader.nextName())) {
                        item.artworkUrl = reader.nextString();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else if ("playParams".equals(name)) {
                // Only resources that can be played carry play parameters.
                item.available = true;
                reader.skipValue();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    private static void readRelationships(JsonReader reader, MediaItem item, List<MediaItem> tracks) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            final String relation = reader.nextName();
            // Each relationship is an object; only its data array is read and its other members
            // are skipped.
            reader.beginObject();
            while (reader.hasNext()) {
                if (!"data".equals(reader.nextName())) {
                    reader.skipValue();
                    continue;
                }
                reader.beginArray();
                while (reader.hasNext()) {
                    final MediaItem related = new MediaItem();
                    // A related resource is parsed without a track list, so tracks of a nested
                    // resource are never collected.
                    readResource(reader, related, null);
                    // Tracks are collected only for the top resource; of related albums and
                    // artists, only the first one's id is kept.
                    if ("tracks".equals(relation) && tracks != null) {
                        tracks.add(related);
                    } else if ("albums".equals(relation) && item.albumId == null) {
                        item.albumId = related.storeId;
                    } else if ("artists".equals(relation) && item.artistId == null) {
                        item.artistId = related.storeId;
                    }
                }
                reader.endArray();
            }
            reader.endObject();
        }
        reader.endObject();
    }

    /**
     * A release date is a day, such as 2017-03-24; other forms give no date.
     */
    private static Date parseDate(String value) {
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe; UTC
        // keeps 2017-03-24 at midnight of that day whatever the device's zone.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(value);
        } catch (ParseException e) {
            // Text that does not start with a full year-month-day, such as 2017 alone, throws and
            // yields null.
            return null;
        }
    }
}
