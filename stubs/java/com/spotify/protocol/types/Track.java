package com.spotify.protocol.types;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Stand-in for the Track type of Spotify App Remote, the SDK through which the Spotify app (a host
 * program, not served by any registry) is driven: the fields the app reads, set by its constructor or, from
 * the Web API's JSON, by Gson.
 */
public class Track {
    public final Artist artist;
    public final List<Artist> artists;
    public final Album album;
    /**
     * Gson fills this from the Web API's duration_ms, also in milliseconds.
     */
    @SerializedName("duration_ms")
    public final long duration;
    public final String name;
    public final String uri;
    public final ImageUri imageUri;
    public final boolean isEpisode;
    public final boolean isPodcast;

    public Track(Artist artist, List<Artist> artists, Album album, long duration, String name, String uri,
                 ImageUri imageUri, boolean isEpisode, boolean isPodcast) {
        this.artist = artist;
        this.artists = artists;
        this.album = album;
        this.duration = duration;
        this.name = name;
        this.uri = uri;
        this.imageUri = imageUri;
        this.isEpisode = isEpisode;
        this.isPodcast = isPodcast;
    }
}
