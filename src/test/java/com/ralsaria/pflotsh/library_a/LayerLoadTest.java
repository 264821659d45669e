/*
 * Starts the map through MainActivity with ReplacementServer answering requests. Each test then
 * waits with runUntil until the shown frame matches its case before it checks the data, the time
 * label and what is drawn. In paused looper mode, queued main-thread work runs only when the
 * looper is advanced. shown() reads the frame at the activity's selected index on every call, so
 * assertions follow frame replacements.
 */
package com.ralsaria.pflotsh.library_a;

import static com.ralsaria.pflotsh.beach_a.StartTest.answerPermissionRequest;
import static com.ralsaria.pflotsh.beach_a.StartTest.frameLoaded;
import static com.ralsaria.pflotsh.beach_a.StartTest.launch;
import static com.ralsaria.pflotsh.beach_a.StartTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.ralsaria.pflotsh.beach_a.MainActivity;
import com.ralsaria.pflotsh.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * Loading a map layer through MainActivity on the replacement server: after the camera goes idle the frame
 * of the visible region is fetched and shown, for each path a beach layer takes (KML, grid, observations) and for
 * raster tiles (a radar deep link).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LayerLoadTest {

    /** Callbacks of a test's downloads die with its looper: their slots would stay counted in the shared queue. */
    @Before
    @After
    public void resetDownloads() {
        DownloadManager.getInstance().requestQueue.clear();
        DownloadManager.getInstance().activeRequests = 0;
    }

    /**
     * Set by each test through launch or launchLayer and read by every helper.
     */
    private MapsActivity activity;

    private DataListener shown() {
        return activity.getImageAt(activity.selectedIndex);
    }

    private String timeLabel() {
        return ((TextView) activity.findViewById(R.id.time_label)).getText().toString();
    }

    /** Pixels StormView paints over the map. */
    private int overlayPixels() {
        StormView view = activity.findViewById(R.id.storm_view);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int count = 0;
        // Samples every fourth pixel in each direction, so each counted sample stands for about 16
        // pixels; a count over 1000 means roughly 16000 painted pixels.
        for (int y = 0; y < bitmap.getHeight(); y += 4) {
            for (int x = 0; x < bitmap.getWidth(); x += 4) {
                if (Color.alpha(bitmap.getPixel(x, y)) > 0) count++;
            }
        }
        return count;
    }

    /** The frame's polygons cover its visible region. */
    private static void assertPolygonsCover(DataListener frame) {
        assertNotNull(frame.polygons);
        // The extremes start inverted (north -90, south 90, east -180, west 180) so the first
        // polygon sets them. The union box must then reach to or past each edge of the frame's
        // region.
        double north = -90, south = 90, east = -180, west = 180;
        for (Polygon polygon : frame.polygons) {
            north = Math.max(north, polygon.north);
            south = Math.min(south, polygon.south);
            east = Math.max(east, polygon.east);
            west = Math.min(west, polygon.west);
        }
        assertTrue(north >= frame.latNorth && south <= frame.latSouth && east >= frame.lonEast && west <= frame.lonWest);
    }

    /** Starts the program with a deep link to the layer; the caller waits for what it needs. */
    private MapsActivity launchLayer(String layer) {
        ReplacementServer.start();
        // The deep link names the layer in its last path segment; the permission request raised by
        // the start is then answered, and the method returns without waiting for a frame.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("pflotshbeach://pflotshbeach/beach/" + layer))).setup().get();
        answerPermissionRequest(main);
        return main;
    }

    @Test
    public void cameraIdleLoadsTheVisibleRegion() throws Exception {
        activity = launch();
        DataListener first = shown();
        assertEquals("TMP2m", first.subtype);
        assertPolygonsCover(first);
        assertEquals(MapsActivity.formatTime(first.tForecast), timeLabel());
        assertTrue(overlayPixels() > 1000);

        activity.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(38.72, -9.14), 8));
        // Waits up to 20 s for a different frame object that is loaded and has polygons; the !=
        // check proves a new DataListener replaced the first.
        assertTrue(runUntil(() -> shown() != first && frameLoaded(activity, activity.selectedIndex) && shown().polygons != null, 20000));
        DataListener moved = shown();
        // The new frame's bounds must contain the camera target, so the region fetched is the one
        // the camera moved to.
        assertTrue(moved.latSouth < 38.72 && moved.latNorth > 38.72 && moved.lonWest < -9.14 && moved.lonEast > -9.14);
        assertPolygonsCover(moved);
        assertEquals(MapsActivity.formatTime(moved.tForecast), timeLabel());
    }

    @Test
    public void radarTilesBecomeTheLayerBitmap() throws Exception {
        activity = launchLayer("radar");
        assertTrue(runUntil(() -> "RADARCH".equals(shown().product) && shown().getBitmap() != null
                && frameLoaded(activity, activity.selectedIndex), 20000));
        Bitmap layer = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.map_image)).getDrawable()).getBitmap();
        assertEquals(shown().width, layer.getWidth());
        // Every seventh pixel in both directions must be either transparent or a color
        // WeatherHelper maps to a palette index, so the built bitmap holds only palette colors or
        // gaps.
        for (int y = 0; y < layer.getHeight(); y += 7) {
            for (int x = 0; x < layer.getWidth(); x += 7) {
                int pixel = layer.getPixel(x, y);
                assertTrue(Color.alpha(pixel) == 0
                        || WeatherHelper.rgbToColorIndex(Color.red(pixel), Color.green(pixel), Color.blue(pixel)) >= 0);
            }
        }
        assertNotNull(shown().storms);
        assertNotNull(shown().floods);
        assertEquals(MapsActivity.formatTime(shown().tForecast), timeLabel());
    }

    /** Picks a layer as the layer list returns it. */
    private void pick(String description, String type) {
        activity.findViewById(R.id.layer_layout).performClick();
        Intent picker;
        do {
            // Skips earlier starts, such as the welcome page, until the layer picker's intent
            // comes up, then delivers an OK result with the description and type extras the picker
            // returns.
            picker = shadowOf(activity).getNextStartedActivity();
        } while (picker.getComponent() == null
                || !picker.getComponent().getClassName().equals(ParameterExpandableListViewActivity.class.getName()));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("description", description).putExtra("type", type));
    }

    @Test
    public void aLayerPickedAfterObservationsOpensAtTheTimeShown() throws Exception {
        activity = launch();
        pick("observation", "observations");
        assertTrue(runUntil(() -> "observations".equals(shown().imageType) && frameLoaded(activity, activity.selectedIndex), 20000));
        long shownTime = activity.selectedTime.getTimeInMillis();
        pick("wind", "meanwind");
        assertTrue(runUntil(() -> "meanwind".equals(shown().imageType) && frameLoaded(activity, activity.selectedIndex), 20000));
        // Integer division by 3600000 ms truncates any difference under one hour, either way, to
        // 0; for example, +40 minutes gives 0.
        assertEquals(0, (activity.selectedTime.getTimeInMillis() - shownTime) / 3600000); // its first hour from the time shown
    }

    @Test
    public void weatherCodeLayerLoadsTheGridOfTheRegion() throws Exception {
        activity = launch();
        pick("sigwetter", "WW_ECMWFinst");
        assertTrue(runUntil(() -> "WW_ECMWFinst".equals(shown().subtype) && shown().grid != null, 20000));
        DataListener frame = shown();
        Grid grid = frame.grid;
        // The grid must cover the frame: its north row lies at or above the frame's north edge and
        // its west column at or west of the frame's west edge.
        assertTrue(grid.north >= frame.latNorth && grid.west <= frame.lonWest);
        // The south edge is north minus (numlat - 1) steps and the east edge is west plus (numlon
        // - 1) steps; for example, 10 rows 0.5 degrees apart from north 50 reach 45.5.
        assertTrue(grid.north - (grid.numlat - 1) * grid.latres <= frame.latSouth && grid.west + (grid.numlon - 1) * grid.lonres >= frame.lonEast);
        String legend = frame.getLegendAt(new LatLng((frame.latNorth + frame.latSouth) / 2, (frame.lonEast + frame.lonWest) / 2));
        assertTrue(legend, legend.equals("") || legend.matches("significant\\d+"));
        assertEquals(activity.getString(R.string.sigwetter), ((TextView) activity.findViewById(R.id.layer_label)).getText().toString());
    }

    @Test
    public void observationsLayerShowsTheReportsOfTheRegion() throws Exception {
        activity = launch();
        pick("observation", "observations");
        // Done once observations arrive as an array, empty or not.
        assertTrue(runUntil(() -> "observations".equals(shown().imageType) && shown().observations != null, 20000));
        assertEquals(MapsActivity.formatTime(shown().tForecast), timeLabel());
    }
}
