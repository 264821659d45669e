/*
 * Checks the time arithmetic of DataListener: formatting and flooring to a step, rounding forecast
 * frames up to the model step, and deriving the step and grid from metadata replies passed to
 * onStringLoaded. Host overrides three MainActivity callbacks so that it records what the frame
 * reports instead of acting on it.
 */
package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.ralsaria.pflotsh.beach_a.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FrameTimeTest {

    // 2024-06-10 12:00:00 UTC
    private static final long NOON = 1718020800L;

    /** Records what the frame reports instead of loading anything. */
    static class Host extends MainActivity {
        Calendar time;
        int step;
        String shown = "";

        @Override
        public boolean onTimeChanged(Calendar time, int offset, boolean refresh) {
            this.time = time;
            step = offset;
            return false;
        }

        @Override
        public void showNoInternet() {
            shown = "no internet";
        }

        @Override
        public void showLoadingText() {
            shown = "loading";
        }
    }

    /**
     * Converts seconds since the epoch to a UTC calendar, so the expected strings do not depend on
     * the machine's zone.
     */
    private static Calendar utc(long seconds) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(seconds * 1000);
        return c;
    }

    private static DataListener frame(Host host) {
        DataListener d = new DataListener(null, "radar", new LatLng(48, 10), new LatLng(46, 6), 100, 100, 0);
        d.activity = host;
        return d;
    }

    /**
     * Builds a reply whose legend tag tells onStringLoaded which answer it is; the tests use
     * "metaData" and "fmetaData".
     */
    private static LayerItem reply(String tag) {
        LayerItem item = new LayerItem();
        item.legend = tag;
        item.title = "https://api.example/metadata";
        return item;
    }

    @Test
    public void pathsAndTimestampsFloorToTheStep() {
        Calendar c = utc(NOON + 7 * 60 + 30); // 12:07:30
        // For 12:07:30 the layer time keeps the minutes (1207). The path floors to 12:00 for a
        // 10-minute step, and the timestamp floors to 12:05 for a 5-minute step. A null calendar
        // gives an empty path.
        assertEquals("2024/06/10/1207", DataListener.formatLayerTime(c));
        assertEquals("2024/06/10/1200", DataListener.formatPath(c, 10));
        assertEquals("2024-06-10 12:05:00", DataListener.formatTimestamp(c, 5));
        assertEquals("2024-06-10 12:07:30", DataListener.formatTimestamp(c));
        assertEquals("", DataListener.formatPath(null, 10));
    }

    @Test
    public void forecastFramesRoundUpToTheModelStep() {
        DataListener d = frame(null);
        d.baseTime = utc(NOON - 12 * 3600); // 00:00
        d.forecastStep = 60;
        Calendar c = utc(NOON - 12 * 3600 + 2 * 3600 + 600); // 02:10
        // With base 00:00 and a 60-minute step, 02:10 is moved up to 03:00, the next model step.
        d.applyTime(c);
        assertEquals("2024/06/10/0300", DataListener.formatLayerTime(c));
    }

    @Test
    public void metadataGivesStepAndMovesTheFrameOntoTheNewestGrid() {
        Host host = new Host();
        DataListener d = frame(host);
        d.initTime(utc(NOON - 8 * 60)); // 11:52
        // Entries 300 s apart give a 5-minute step. The frame started at 11:52 ends at 11:55, and
        // that time and step are passed to the host. Observation metadata leaves baseTime null.
        d.onStringLoaded(reply("metaData"), "[{\"t\":" + NOON + "},{\"t\":" + (NOON - 300) + "},{\"t\":" + (NOON - 600) + "}]");
        assertEquals(5, d.stepMinutes);
        assertEquals("2024/06/10/1155", DataListener.formatLayerTime(d.tForecast));
        assertEquals("2024/06/10/1155", DataListener.formatLayerTime(host.time));
        assertEquals(5, host.step);
        assertNull(d.baseTime);

        // a frame after the newest time is moved back to it, whose hour (for the satellite's day or night) is UTC
        TimeZone zone = TimeZone.getDefault();
        // The default zone is shifted to GMT+05:00 so the hour check proves tForecast stays in
        // UTC; the finally block restores the zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            DataListener late = frame(host);
            late.initTime(utc(NOON + 3600));
            // A frame at 13:00, after the newest entry at 12:00, gets a 10-minute step from
            // entries 600 s apart and is moved back to 12:00.
            late.onStringLoaded(reply("metaData"), "[{\"t\":" + NOON + "},{\"t\":" + (NOON - 600) + "}]");
            assertEquals(10, late.stepMinutes);
            assertEquals("2024/06/10/1200", DataListener.formatLayerTime(late.tForecast));
            assertEquals(12, late.tForecast.get(Calendar.HOUR_OF_DAY));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void lightningReturnsAfterZoomingOutAndOldFramesTakeTheArchive() {
        DataListener d = frame(null);
        d.centerLat = 47;
        d.centerLon = 8;
        d.product = "RADARCH";
        d.initTime(Calendar.getInstance());
        d.tForecast.add(Calendar.DAY_OF_MONTH, -2);
        d.zoom = 6;
        // The frame sits two days back. At zoom 6 no lightning layer is set, while at zoom 8 the
        // URL points at the layer path checked below.
        WeatherHelper.updateStormLayers(d);
        assertNull(d.lightningLayerUrl);
        d.zoom = 8;
        WeatherHelper.updateStormLayers(d);
        assertTrue(d.lightningLayerUrl, d.lightningLayerUrl.contains("/layer/BLITZE_SIEMENS_DECHBENLLILU_RAW/"));
    }

    @Test
    public void forecastMetadataGivesStepAndBaseTime() {
        DataListener d = frame(new Host());
        // Forecast entries one hour apart give a 60-minute step; the base time comes out as 12:00,
        // one step before the earliest entry at 13:00.
        d.onStringLoaded(reply("fmetaData"), "[{\"t\":" + (NOON + 7200) + "},{\"t\":" + (NOON + 3600) + "}]");
        assertEquals(60, d.forecastStep);
        assertEquals("2024/06/10/1200", DataListener.formatLayerTime(d.baseTime));
    }

    @Test
    public void emptyOrFailedMetadataIsReportedToTheUser() {
        Host host = new Host();
        // An empty array makes the frame show the loading text; a null reply, as from a failed
        // download, shows no internet.
        frame(host).onStringLoaded(reply("metaData"), "[]");
        assertEquals("loading", host.shown);
        frame(host).onStringLoaded(reply("metaData"), null);
        assertEquals("no internet", host.shown);

        DataListener withFallback = frame(host);
        withFallback.overlayProduct = "RADARPL";
        DownloadManager dm = DownloadManager.getInstance();
        // Filling every request slot keeps the fallback request for the overlay product queued, so
        // peekLast can read its title; the finally block empties the shared queue again.
        dm.activeRequests = dm.maxConcurrentRequests; // keep the request queued
        try {
            withFallback.onStringLoaded(reply("metaData"), null);
            assertTrue(dm.requestQueue.peekLast().title.endsWith("metadata/timeseries/RADARPL"));
        } finally {
            dm.requestQueue.clear();
            dm.activeRequests = 0;
        }
    }
}
