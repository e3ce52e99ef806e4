/*
 * Decides whether a Uri points at the local file system and, if so, whether that file exists and
 * can be read.
 */
package com.apple.android.music.playback.format;

import android.net.Uri;

import java.io.File;

public final class UriUtils {

    public static boolean isLocalUri(Uri uri) {
        String scheme = uri.getScheme();
        // A Uri with no scheme, or an empty one, counts as local.
        return scheme == null || scheme.isEmpty() || "file".equals(scheme);
    }

    public static boolean isReadableFile(Uri uri) {
        if (!isLocalUri(uri)) {
            return false;
        }
        File file = new File(uri.getPath());
        if (!file.exists() || !file.canRead()) {
            return false;
        }
        return true;
    }
}
