/*
 * Checks the analytics session from start to finish. Resuming an activity opens a session, and the
 * helper and tracker calls record events into it. A pause schedules an alarm 120 seconds out, and
 * firing that alarm closes the session and uploads it. The upload is then fetched back from the
 * stub analytics host, matched by its session header, and its body is checked event by event.
 * setUp initializes the SDK before any activity is built.
 */
package com.pelvalia.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.pelvalia.WebActivity;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerParser;
import com.pelvalia.sdk.LayarVisionSDK;
import com.pelvalia.stubs.server.StubServer;
import com.pelvalia.util.SdkReset;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** J13: a session opens on resume, collects the SDK's tags and reaches the analytics host two minutes after pause. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsSessionTest {

    @Before
    public void setUp() throws Exception {
        SdkReset.reset();
        StubServer.ensureRunning();
        LayarVisionSDK.initialize(RuntimeEnvironment.getApplication(), "example-key", "example-secret");
    }

    /**
     * The shadow lets the test read and fire the pending close alarm without waiting in real time.
     */
    public static ShadowAlarmManager alarms() {
        return Shadows.shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** The uploads the analytics host holds for the session key. */
    public static List<JSONObject> uploads(String sessionKey) throws Exception {
        InputStream in = new URL("http://stats.example/").openStream();
        JSONArray all = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("uploads");
        in.close();
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject upload = all.getJSONObject(i);
            // Uploads are matched by their session header; uploads from other sessions or earlier
            // runs are ignored.
            if (sessionKey.equals(upload.getJSONObject("headers").optString("x-layar-session-id"))) {
                found.add(upload);
            }
        }
        return found;
    }

    static int count(String text, String part) {
        // The pattern is a regex, and a limit of -1 keeps trailing empty pieces, so n matches
        // always give n+1 pieces. For example "a,b," split on "," gives ["a","b",""], which counts
        // 2.
        return text.split(part, -1).length - 1;
    }

    @Test
    public void oneSessionWithItsEventsReachesTheHostAfterTheCloseAlarm() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("UrlToOpen", "http://dev.example/files/museum/index.html");
        ActivityController<WebActivity> web = Robolectric.buildActivity(WebActivity.class, intent).setup();
        String key = AnalyticsHelper.getSessionKey();
        // An empty key means no session is open; setup has resumed the activity, so one must
        // exist.
        assertFalse(key.isEmpty());

        Layer20 layer = new LayerParser(new JSONObject("{\"id\": \"l1\", \"name\": \"sneakers\"}")).parse();
        AnalyticsHelper.tagScanClick();
        AnalyticsHelper.tagLaunchLayer(layer, "vision", null);
        // A name past 64 characters is cut to 64.
        AnalyticsHelper.tagCloseLayer(new LayerParser(new JSONObject("{\"id\": \"l2\", \"name\": \"" + "n".repeat(70) + "\"}")).parse());
        LayerTracker layerTracker = new LayerTracker();
        layerTracker.setLayer(layer);
        layerTracker.targetTracked("sneakers_front");

        // Paused for a minute, then back: the same session goes on.
        web.pause();
        // One minute is less than the 120-second close delay. Resuming again keeps the same key,
        // and no alarm is left pending.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        web.resume();
        assertEquals(key, AnalyticsHelper.getSessionKey());
        assertNull(alarms().peekNextScheduledAlarm());

        VisibilityTracker qrCodes = new VisibilityTracker();
        qrCodes.shown("qr1", null);
        Thread.sleep(250);
        qrCodes.shown("qr1", null);
        // Three shows of the same code give exactly one qr_track and one qr_show_augment in the
        // body, so the repeats add no events.
        qrCodes.shown("qr1", null);

        web.pause();
        ShadowAlarmManager.ScheduledAlarm close = alarms().peekNextScheduledAlarm();
        // Rounding to whole seconds absorbs the milliseconds that pass between the pause and this
        // read.
        assertEquals(120, Math.round((close.getTriggerAtMs() - System.currentTimeMillis()) / 1000.0));
        // The clock is moved past the trigger time before the alarm fires.
        ShadowLooper.idleMainLooper(121, TimeUnit.SECONDS);
        alarms().fireAlarm(close);
        ShadowLooper.idleMainLooper();
        // Closing the session clears the key back to the empty string.
        assertEquals("", AnalyticsHelper.getSessionKey());

        List<JSONObject> sessions = uploads(key);
        // The upload runs off this thread, so the host is polled for up to 500 × 20 ms, which is
        // 10 seconds.
        for (int i = 0; i < 500 && sessions.isEmpty(); i++) {
            Thread.sleep(20);
            sessions = uploads(key);
        }
        assertEquals(1, sessions.size());
        String body = sessions.get(0).getString("body");
        for (String type : new String[] {"scan_click", "launch_layer", "close_layer", "start_tracking", "qr_track", "qr_show_augment"}) {
            // Each event is one entry whose name line is "  n: <type>", and each type must appear
            // exactly once.
            assertEquals(type, 1, count(body, "  n: " + type + "\n"));
        }
        assertTrue(body.contains("- et: ui\n  n: start_tracking\n"));
        // The target tracked as "sneakers_front" is recorded with er: front.
        assertTrue(body.contains("  er: front\n"));
        assertTrue(body.contains("  ev: " + "n".repeat(64) + "\n"));
        // Six ui entries in total means the session holds nothing beyond the six events checked
        // above.
        assertEquals(6, count(body, "- et: ui\n"));
    }
}
