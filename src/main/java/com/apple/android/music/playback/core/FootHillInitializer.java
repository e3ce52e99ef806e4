/*
 * Reads the ANDROID_ID from secure settings and hands it to FootHillConfig.config, configuring the
 * native FootHill layer with this device id.
 */
package com.apple.android.music.playback.core;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.apple.android.music.foothill.javanative.FootHillConfig;

class FootHillInitializer {
    static void initialize(Context context) {
        int sdk = Build.VERSION.SDK_INT;
        String codename = Build.VERSION.CODENAME;
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        FootHillConfig.config(androidId);
    }
}
