package com.apple.android.music.playback.reporting;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

/**
 * From API 26 on, a background app cannot start a service, so the event goes to ReportingService
 * as job work.
 */
final class ReportingServiceApi26 {
    private static final int JOB_ID = 0x50414601;

    static void enqueue(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, ReportingService.class, JOB_ID, intent);
    }
}
