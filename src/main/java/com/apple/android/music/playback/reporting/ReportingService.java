package com.apple.android.music.playback.reporting;

import android.content.Intent;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.apple.android.music.playback.core.PlayerEnvironmentFactory;

/**
 * Stores each play activity event it is handed and sends the stored events: at once for a
 * reportable event, and otherwise when the flush interval has passed since the last send.
 */
public final class ReportingService extends JobIntentService {

    private static long lastSendTime;

    private PlayActivityReporter reporter;

    @Override
    public void onCreate() {
        super.onCreate();
        reporter = new PlayActivityReporter(PlayerEnvironmentFactory.create(this));
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        final PlayActivityEvent event = intent.getParcelableExtra("playActivityEvent");
        reporter.recordEvent(event);
        final long now = SystemClock.elapsedRealtime();
        if ((event != null && reporter.isReportable(event))
                || lastSendTime == 0 || now - lastSendTime >= reporter.getFlushIntervalMillis()) {
            lastSendTime = now;
            reporter.sendPending();
        }
    }

    @Override
    public void onDestroy() {
        reporter.close();
        super.onDestroy();
    }
}
