package com.apple.android.music.foothill.javanative;

import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.StdString;

/**
 * Hands the device identity to the native FootHill library before any session is made.
 */
@Platform(include = "FootHillConfig.h", link = "androidappmusic")
public class FootHillConfig {
    /**
     * The JavaCPP annotations bind this to the androidappmusic native library.
     */
    public static native void config(@StdString String androidId);
}
