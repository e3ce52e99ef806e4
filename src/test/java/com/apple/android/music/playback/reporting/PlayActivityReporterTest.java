/*
 * Checks that PlayActivityReporter sends a recorded play event exactly once to the stub
 * play-activity service. It also checks that the JSON sent carries the event's subscription id and
 * end position. The stub's list of received events is measured before sending, so only what this
 * event adds is counted.
 */
package com.apple.android.music.playback.reporting;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.apple.android.music.playback.core.PlayerEnvironmentFactory;
import com.apple.android.music.playback.session.AuthPreferences;
import com.dalretra.sleep.stubs.MusicServicesServer;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityReporterTest {
    @Test
    public void recordedEventIsSentOnceToThePlayActivityService() throws IOException {
        // start gives the running stub, whose playEvents list grows as events arrive. The same
        // list is read again after sending.
        List<JsonObject> received = MusicServicesServer.start().playEvents();
        Context context = RuntimeEnvironment.getApplication();
        AuthPreferences.getInstance(context).setDeveloperToken(MusicServicesServer.developerToken());
        AuthPreferences.getInstance(context).setUserToken("user-token");
        PlayActivityReporter reporter = new PlayActivityReporter(PlayerEnvironmentFactory.create(context));
        PlayActivityEventBuilder builder = new PlayActivityEventBuilder();
        builder.setEventType(0);
        builder.setEventEndReasonType(3);
        builder.setItemSubscriptionId(3000001103L);
        builder.setItemEndPosition(1500);
        builder.setPersistentId(42);
        // Events already in the list are excluded by counting from this size.
        int before = received.size();

        reporter.recordEvent(builder.build());
        // The second sendPending must send nothing more, so the event does not stay pending after
        // it has been sent once.
        reporter.sendPending();
        reporter.sendPending();

        assertEquals(before + 1, received.size());
        JsonObject event = received.get(before);
        // The subscription id sits under ids as subscription-adam-id, and the end position of 1500
        // sits under end-position-in-milliseconds.
        assertEquals(3000001103L, event.getAsJsonObject("ids").get("subscription-adam-id").getAsLong());
        assertEquals(1500, event.get("end-position-in-milliseconds").getAsLong());
    }
}
