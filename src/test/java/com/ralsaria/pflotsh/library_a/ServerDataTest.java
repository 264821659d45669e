/*
 * Robolectric tests, run with a paused looper, of screens that load from ReplacementServer:
 * SummaryActivity's location forecast list and StormDetailActivity's history text for a weather
 * station and for an air-pollution point. Before each test the DownloadManager singleton's queue
 * and active count are reset and the server is started. Each test then builds its activity and
 * polls with runUntil, with a limit of 20000, until the downloaded rows appear.
 */
package com.ralsaria.pflotsh.library_a;

import static com.ralsaria.pflotsh.beach_a.StartTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsaria.pflotsh.library_a.summary.SummaryActivity;
import com.ralsaria.pflotsh.server.ReplacementServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/** The screens besides the map that load their data from the replacement server: location forecast, station history. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ServerDataTest {

    @Before
    public void startServer() {
        // a slot whose callback died with an earlier test's looper would stay counted
        DownloadManager.getInstance().requestQueue.clear();
        DownloadManager.getInstance().activeRequests = 0;
        ReplacementServer.start();
    }

    @Test
    public void locationForecastFillsOneHeaderPerDayAndTodaysRows() throws Exception {
        // as MapsActivity.openSummary starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SummaryActivity.class)
                .putExtra("latitude", 47.366).putExtra("longitude", 8.55);
        // The extras carry only the location; setup() creates and resumes the activity.
        SummaryActivity activity = Robolectric.buildActivity(SummaryActivity.class, intent).setup().get();
        ListView table = activity.findViewById(R.id.summary_list);
        // eight day headers (today and seven more) and at least today's temperature curve
        assertTrue(runUntil(() -> table.getAdapter().getCount() >= 9, 20000));
        // Starting the summary screen also launched StormDetailActivity in "summaryinfo" mode.
        assertEquals("summaryinfo", shadowOf(activity).getNextStartedActivity().getStringExtra(StormDetailActivity.EXTRA_MODE));
        int rows = table.getAdapter().getCount();
        table.performItemClick(null, rows - 1, 0); // the last day's header opens that day
        // The opened day adds its rows, so the count goes above what was there before the click.
        assertTrue(table.getAdapter().getCount() > rows);
    }

    /**
     * The result of runUntil is ignored here, so a timeout still returns the text as it stands,
     * and the caller's row-count check is what fails.
     */
    private static String historyOf(Intent intent) throws InterruptedException {
        StormDetailActivity activity = Robolectric.buildActivity(StormDetailActivity.class, intent).setup().get();
        TextView history = activity.findViewById(R.id.detail_history);
        runUntil(() -> history.getText().toString().split("\n").length > 1, 20000);
        return history.getText().toString();
    }

    @Test
    public void stationAndAirPollutionDetailsLoadTheLastDayHourByHour() throws Exception {
        // as StormView.selectAt starts them
        Intent station = new Intent(RuntimeEnvironment.getApplication(), StormDetailActivity.class)
                .putExtra(StormDetailActivity.EXTRA_MEASUREMENT, "{\"n\":\"Zürich / Fluntern\",\"lat\":47.378,\"lon\":8.566,\"a\":556,"
                        + "\"t\":\"2024-06-10 12:00\",\"s\":\"SMA\",\"v\":{\"temperature\":\"21.5\"}}")
                .putExtra(StormDetailActivity.EXTRA_TIMESTAMP, 1718020800000L);
        // The history has 25 lines and the last one names the measured Temperature.
        String[] rows = historyOf(station).split("\n");
        assertTrue(rows.length == 25 && rows[24].contains("Temperature"));

        // An air-pollution point is passed through EXTRA_AIR_POLLUTION with a PM10 value, and its
        // last history line ends with the µg/m³ unit.
        Intent air = new Intent(RuntimeEnvironment.getApplication(), StormDetailActivity.class)
                .putExtra(StormDetailActivity.EXTRA_AIR_POLLUTION, "{\"lat\":47.4,\"lon\":8.5,\"v\":{\"PM10\":\"12.5\"}}")
                .putExtra(StormDetailActivity.EXTRA_TIMESTAMP, 1718020800000L);
        rows = historyOf(air).split("\n");
        assertTrue(rows.length == 25 && rows[24].endsWith("µg/m³"));
    }
}
