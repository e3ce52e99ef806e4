package com.apple.android.music.playback.format;

import com.apple.android.music.playback.model.PlayerMediaItem;

public final class TimeUtils {

    /**
     * Fills the {w}, {h}, {c} and {f} tokens of an artwork URL template with the width, height,
     * crop and the jpg format.
     */
    public static String artworkUrl(String template, int width, int height, String crop) {
        // String.replace throws on a null crop. For example, "{w}x{h}{c}.{f}" with 300, 300 and
        // "bb" gives "300x300bb.jpg".
        return template.replace("{w}", Integer.toString(width))
                .replace("{h}", Integer.toString(height))
                .replace("{c}", crop)
                .replace("{f}", "jpg");
    }

    /**
     * The item's duration in microseconds, or the unset-time constant when it isn't known.
     */
    public static long getDuration(PlayerMediaItem item) {
        final long durationMs = item.getDuration();
        // For example, 215000 ms gives 215000000 µs. Zero or less gives C.TIME_UNSET.
        return durationMs > 0 ? durationMs * 1000L : -9223372036854775807L;
    }
}
