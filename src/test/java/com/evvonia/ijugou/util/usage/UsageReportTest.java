/*
 * Checks under Robolectric that pausing and stopping MainActivity leads to a usage report reaching
 * the StubServer from AppHost.server(). The report must carry the device's uuid, the "guest"
 * account and a positive Home total_time. A second short visit must then produce a report with
 * exactly one Home detail entry.
 */
package com.evvonia.ijugou.util.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evvonia.ijugou.AppHost;
import com.evvonia.ijugou.ui.main.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import ijugou.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UsageReportTest {

    @Test
    public void stoppingTheMainScreenReportsTheTimeOnItsTabToTheServer() throws Exception {
        // The StubServer whose usageReports() this test polls; usageReports() returns a copy, so
        // each call is a snapshot.
        StubServer server = AppHost.server();
        AppHost.main();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Advances the main looper's clock by three seconds and runs whatever falls due, so the
        // visit to Home has time on the clock before it ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Any reports already received are counted first, so the wait below only ends on one that
        // arrived after the stop.
        int before = server.usageReports().size();
        // Pause then stop is the order an activity goes through when it leaves the screen; the
        // report is expected after the stop.
        main.pause().stop();
        // The report arrives over HTTP rather than during the stop call, so the test waits for the
        // count to grow instead of asserting at once.
        AppHost.waitUntil(() -> server.usageReports().size() > before);

        List<Map<String, String>> reports = server.usageReports();
        // The newest report is the one produced by this stop.
        Map<String, String> report = reports.get(reports.size() - 1);
        // The "data" field is itself a JSON document sent as a string; a missing key makes the
        // getters below throw and fail the test.
        JSONObject data = new JSONObject(report.get("data"));
        assertEquals(data.getString("uuid"), report.get("device"));
        assertEquals("guest", report.get("account"));
        // Only "> 0" is checked, because the exact time depends on the clock.
        assertTrue(data.getJSONObject("usage").getJSONObject("Home").getLong("total_time") > 0);

        // back on the main screen and off again: the next report holds that one visit only
        main.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.pause().stop();
        // reports was copied before the second visit, so its size stays fixed and is the count the
        // server must exceed.
        AppHost.waitUntil(() -> server.usageReports().size() > reports.size());
        // With n reports in the snapshot, index n is the first one that arrived after it, for
        // example index 1 when one report existed.
        String next = server.usageReports().get(reports.size()).get("data");
        // A single details entry shows the earlier visit was not carried into this report.
        assertEquals(1, new JSONObject(next).getJSONObject("usage").getJSONObject("Home").getJSONArray("details").length());
    }
}
