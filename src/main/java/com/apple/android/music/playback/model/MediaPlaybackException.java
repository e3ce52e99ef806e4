package com.apple.android.music.playback.model;

import java.io.IOException;

/**
 * A media period failed to prepare.
 */
public class MediaPlaybackException extends IOException {
}
