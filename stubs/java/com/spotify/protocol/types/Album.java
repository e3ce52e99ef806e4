package com.spotify.protocol.types;

/**
 * Stand-in for the Album type of Spotify App Remote, the SDK through which the Spotify app (a host
 * program, not served by any registry) is driven. The app only hands it on, inside a Track.
 */
public class Album {
}
