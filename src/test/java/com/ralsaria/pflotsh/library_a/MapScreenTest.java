/*
 * Exercises the map screen end to end. Tests launch the app through StartTest.launch or a
 * MainActivity deep link, work the real views with clicks, touch events, dialogs and shadowed
 * system services, and then check state on MapsActivity, its views, the intents it started and
 * shared preferences. Helpers build the inputs: tap sends a one-point gesture, drawer opens the
 * navigation drawer and picks an item by title, run and frames advance the paused main looper, and
 * next, started and mode read started intents in the order they were started.
 */
package com.ralsaria.pflotsh.library_a;

import static com.ralsaria.pflotsh.beach_a.StartTest.answerPermissionRequest;
import static com.ralsaria.pflotsh.beach_a.StartTest.frameLoaded;
import static com.ralsaria.pflotsh.beach_a.StartTest.launch;
import static com.ralsaria.pflotsh.beach_a.StartTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.app.TimePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.test.platform.app.InstrumentationRegistry;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.ralsaria.pflotsh.beach_a.MainActivity;
import com.ralsaria.pflotsh.library_a.summary.SummaryActivity;
import com.ralsaria.pflotsh.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/** The map screen's features through MainActivity on the stand-ins and the replacement server, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapScreenTest {
    /**
     * Set by start or launch in each test and read by every helper, so no helper may run before
     * one of them.
     */
    private MapsActivity activity;

    /** Statics outlive a test: callbacks of its downloads die with its looper (their slots would stay counted), purchases stay registered, units stay as a test set them. */
    @Before
    @After
    public void resetStatics() {
        DownloadManager.getInstance().requestQueue.clear();
        DownloadManager.getInstance().activeRequests = 0;
        BillingClient.clearForTest();
        WeatherHelper.metricUnits = true;
    }

    private MapsActivity start() throws InterruptedException {
        activity = launch();
        // Draining every started intent here lets next() and started() see only what the test
        // itself opens.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop what the start opened (welcome page)
        }
        return activity;
    }

    /** Runs the main looper for this long on its clock, giving background downloads time as well. */
    private void run(long millis) throws InterruptedException {
        // Each 50 ms step of the paused looper is paired with 20 ms of real sleep for background
        // threads; run(600) makes 12 steps, about 240 ms of wall time.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one down time and sit 50 ms apart, so they form a single short tap at
        // (x, y).
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The display's part: lets the looper run and draws the screen every 16 ms (the drawer slides as it is drawn). */
    private void frames(long millis) throws InterruptedException {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 16 ms per step, so frames(600) runs 38 steps, from 0 to 592 ms.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    /** Opens the drawer with the menu button and picks the item with this title. */
    private void drawer(int title) throws InterruptedException {
        activity.findViewById(R.id.menu_button).performClick();
        // 600 ms of drawn frames before the lookup lets the drawer finish opening, and 600 ms
        // afterwards lets the picked item's work run.
        frames(600);
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Titles are compared with the resource string in the current locale, so the lookup
            // also works in German; a title that matches no item leads to no action.
            if (menu.getItem(i).getTitle().equals(activity.getString(title))) {
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
            }
        }
        frames(600);
    }

    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** How many of the screens started since the last look were this one. */
    private int started(Class<?> screen) {
        int count = 0;
        // Reads until the queue is empty, so a second call counts only screens opened after the
        // first.
        for (Intent intent; (intent = next()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) count++;
        }
        return count;
    }

    private String mode(Intent intent) {
        // The returned EXTRA_MODE value is what the tests compare, such as "about", "info",
        // "welcome", "aboinfo" or a storm's JSON.
        assertEquals(StormDetailActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra(StormDetailActivity.EXTRA_MODE);
    }

    private AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The host's part: the map goes to the background, meanwhile runs, and the map comes back. */
    private void leaveAndReturn(Runnable meanwhile) {
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // Pausing and resuming through Instrumentation runs the activity's own onPause and
        // onResume, so preference changes made in between are in place when onResume runs.
        host.callActivityOnPause(activity);
        meanwhile.run();
        host.callActivityOnResume(activity);
    }

    private void deviceAt(double latitude, double longitude, boolean gps) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Marks GPS enabled or not and gives it a last known location stamped now. With gps false
        // the location exists but the provider is off, which is the case that brings up the GPS
        // reason dialog in the refresh test.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @Test
    public void backButtonAndTimeBarMoveInTime() throws Exception {
        start();
        // A clone, so the start time stays fixed even if selectedTime is changed in place.
        Calendar now = (Calendar) activity.selectedTime.clone();
        activity.findViewById(R.id.back_button).performClick();
        // The back button moves to an earlier frame and the forward button returns to exactly the
        // start time; the label follows in both cases.
        assertTrue(runUntil(() -> frameLoaded(activity, 0) && activity.selectedTime.before(now), 20000));
        assertEquals(MapsActivity.formatTime(activity.selectedTime), text(R.id.time_label));
        activity.findViewById(R.id.forward_button).performClick();
        assertTrue(runUntil(() -> frameLoaded(activity, 0) && activity.selectedTime.getTimeInMillis() == now.getTimeInMillis(), 20000));
        assertEquals(MapsActivity.formatTime(now), text(R.id.time_label));

        activity.findViewById(R.id.warning_label).performClick();
        assertTrue(runUntil(() -> frameLoaded(activity, 1), 20000));
        TimeView timeView = activity.timeView;
        // One pixel beyond the first band's touch radius, so band 0 does not take the tap and band
        // 1 is selected.
        tap(timeView, timeView.positions[0] + timeView.touchRadius + 1, timeView.getHeight() / 2f); // nearest band after the first
        assertEquals(1, activity.selectedIndex);
        assertEquals(MapsActivity.formatTime(activity.getImageAt(1).tForecast), text(R.id.time_label));

        // Two hours ahead, wrapped at midnight (23 gives 1), so the picked hour differs from now's
        // and the wait below can tell the change.
        int hour = (now.get(Calendar.HOUR_OF_DAY) + 2) % 24;
        activity.findViewById(R.id.time_label).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The date is accepted unchanged; the time picker opens after it, so the looper runs
        // before the picker is read.
        run(600);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, 7);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(runUntil(() -> frameLoaded(activity, 0) && activity.selectedTime.get(Calendar.HOUR_OF_DAY) == hour, 20000));
        assertEquals(MapsActivity.formatTime(activity.selectedTime), text(R.id.time_label));

        // A long press on the label returns to now, the state the two-finger drag below starts
        // from.
        activity.findViewById(R.id.time_label).performLongClick();
        assertTrue(runUntil(() -> frameLoaded(activity, 0) && activity.selectedTime.getTimeInMillis() == now.getTimeInMillis(), 20000));
        long t = SystemClock.uptimeMillis(); // a second finger, then both drag to 30 % of the bar
        timeView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN, 0, 0, 0));
        timeView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, timeView.getWidth() * 0.3f, 0, 0));
        assertEquals(0.5f, activity.findViewById(R.id.map_image).getAlpha(), 1e-3);
    }

    @Test
    public void mapTapShowsTheValueAtThePoint() throws Exception {
        start();
        View map = activity.mapFragment.getView();
        // A tap at the map's centre selects that point, and the info text for it carries a degree
        // sign with the value.
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
        run(600);
        StormView stormView = activity.findViewById(R.id.storm_view);
        assertNotNull(stormView.selectedLatLng);
        assertTrue(stormView.infoText, stormView.infoText.contains("°"));
    }

    @Test
    public void mapTapOnAStormOpensItsDetails() throws Exception {
        ReplacementServer.start(); // a fixed past radar frame just off the start view: the server has the same storm in view on every run
        // The link holds the layer, a UTC time, a latitude and a longitude, in that order.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("pflotshbeach://radar/2020-08-21T19:00:00Z/47.40/8.40"))).setup().get();
        answerPermissionRequest((MainActivity) activity);
        StormView stormView = activity.findViewById(R.id.storm_view);
        // Waits until the place marker is set and the radar frame with its storms is loaded.
        assertTrue(runUntil(() -> stormView.markerLatLng != null && "RADARCH".equals(activity.getImageAt(activity.selectedIndex).product)
                && activity.getImageAt(activity.selectedIndex).storms != null && frameLoaded(activity, activity.selectedIndex), 20000));
        assertNotNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.map_image)).getDrawable()).getBitmap()); // not taken by the replaced frame
        Storm storm = activity.getImageAt(activity.selectedIndex).storms[0];
        while (next() != null) {
            // drop what the start opened (welcome page)
        }
        // The storm's lat_p2 and lon_p2 point is projected to screen pixels so the tap lands on
        // it.
        Point at = activity.googleMap.getProjection().toScreenLocation(new LatLng(storm.lat_p2, storm.lon_p2));
        tap(activity.mapFragment.getView(), at.x, at.y);
        run(600);
        // The storm detail opens with the storm's Gson JSON as its mode value, compared with a
        // fresh serialization of the same object.
        assertEquals(new Gson().toJson(storm), mode(next())); // the storm under the stormDetailIntent extra
    }

    @Test
    public void drawerSearchMovesTheCameraToThePlace() throws Exception {
        start();
        drawer(R.string.Search);
        Intent search = next();
        assertEquals(AutocompleteActivity.class.getName(), search.getComponent().getClassName());
        // The result carries the Places autocomplete extras; the camera then centres on their
        // latitude and the marker takes their longitude.
        Intent place = new Intent().putExtra("places.name", "Luzern")
                .putExtra("places.latitude", 47.05).putExtra("places.longitude", 8.31);
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, place);
        run(200);
        assertEquals(47.05, activity.googleMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(8.31, ((StormView) activity.findViewById(R.id.storm_view)).markerLatLng.longitude, 1e-9);
    }

    @Test
    public void drawerRefreshReturnsToNowAndMyLocationMovesTheCamera() throws Exception {
        start();
        Calendar now = (Calendar) activity.selectedTime.clone();
        // The frame is moved back first so that Refresh has a visible effect: it returns to the
        // start time.
        activity.findViewById(R.id.back_button).performClick();
        assertTrue(runUntil(() -> frameLoaded(activity, 0) && activity.selectedTime.before(now), 20000));
        drawer(R.string.Refresh);
        assertTrue(runUntil(() -> frameLoaded(activity, 0) && activity.selectedTime.getTimeInMillis() == now.getTimeInMillis(), 20000));

        // With GPS off, My Location shows the Reason_For_Gps message instead of moving. Once GPS
        // is on, the camera centres on the last known location.
        deviceAt(46.2, 6.15, false);
        drawer(R.string.MyLocation);
        assertEquals(activity.getString(R.string.Reason_For_Gps),
                ((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString());
        deviceAt(46.2, 6.15, true);
        drawer(R.string.MyLocation);
        LatLng target = activity.googleMap.getCameraPosition().target;
        assertEquals(46.2, target.latitude, 1e-9);
        assertEquals(6.15, target.longitude, 1e-9);
    }

    @Test
    public void shakingTwiceOrResumingAfterAQuarterHourReloadsTheNewestFrame() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before start so that it exists whenever the activity looks it
        // up.
        shadowOf(sensors).addSensor(accelerometer);
        start();
        Calendar now = (Calendar) activity.selectedTime.clone();
        activity.findViewById(R.id.back_button).performClick();
        assertTrue(runUntil(() -> frameLoaded(activity, 0) && activity.selectedTime.before(now), 20000));
        for (int i = 0; i < 2; i++) {
            Thread.sleep(600); // shakes less than 500 ms apart count once
            // Two readings of 30 on the x axis, 600 ms apart, count as two shakes and bring back
            // the newest frame.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{30, 0, 0}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        }
        assertTrue(runUntil(() -> frameLoaded(activity, 0) && activity.selectedTime.getTimeInMillis() == now.getTimeInMillis(), 20000));

        activity.findViewById(R.id.back_button).performClick();
        assertTrue(runUntil(() -> frameLoaded(activity, 0) && activity.selectedTime.before(now), 20000));
        // The stored pause time is set to 16 minutes ago, past the quarter hour, so the resume
        // reloads the newest frame.
        leaveAndReturn(() -> prefs().edit().putLong("com.acme.pflotshStorm.pauseTime", System.currentTimeMillis() - 16 * 60000).commit());
        assertTrue(runUntil(() -> frameLoaded(activity, 0) && activity.selectedTime.getTimeInMillis() == now.getTimeInMillis(), 20000));
    }

    @Test
    public void drawerLocationForecastOpensTheSummaryForTheDevice() throws Exception {
        start();
        // The device location is set before the item is picked, and the summary intent carries
        // exactly that latitude and longitude.
        deviceAt(46.2, 6.15, true);
        drawer(R.string.LocationForecast);
        Intent summary = next();
        assertEquals(SummaryActivity.class.getName(), summary.getComponent().getClassName());
        assertEquals(46.2, summary.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(6.15, summary.getDoubleExtra("longitude", 0), 1e-9);
    }

    @Test
    public void pickedFavoriteRestoresLayerAndPosition() throws Exception {
        start();
        activity.findViewById(R.id.favorites_button).performClick();
        Intent favorites = next();
        assertEquals(FavoritesActivity.class.getName(), favorites.getComponent().getClassName());
        // Only position, zoom and layer are set; timestamp stays at 0.
        Favorite favorite = new Favorite();
        favorite.latitude = 43.7102;
        favorite.longitude = 7.262;
        favorite.zoom = 10f;
        favorite.imageType = "SIGWAVEHGT";
        shadowOf(activity).receiveResult(favorites, Activity.RESULT_OK, new Intent().putExtra("favorite", new Gson().toJson(favorite)));
        // The favorite loads the wave layer, sets the label and moves the camera to its position
        // at zoom 10.
        assertTrue(runUntil(() -> "SIGWAVEHGT".equals(activity.getImageAt(activity.selectedIndex).imageType)
                && frameLoaded(activity, activity.selectedIndex), 20000));
        assertEquals(activity.getString(R.string.wave), text(R.id.layer_label));
        assertEquals(43.7102, activity.googleMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(10f, activity.googleMap.getCameraPosition().zoom, 0f);
    }

    @Test
    public void unitSettingTakesEffectWhenTheMapResumes() throws Exception {
        start();
        // The unit preference is changed while the map is paused; the next tap's value ends in °
        // F, so the preference is read again on resume.
        leaveAndReturn(() -> prefs().edit().putBoolean("com.acme.pflotshstorm.unittype", true).commit());
        View map = activity.mapFragment.getView();
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
        run(600);
        String shown = ((StormView) activity.findViewById(R.id.storm_view)).infoText;
        assertTrue(shown, shown.endsWith("° F"));
    }

    @Test
    public void gifOfTheMarkedFramesIsWrittenAndSharedUnlessCancelled() throws Exception {
        start();
        // Loading frame 1 as well gives the GIF the two images the count check below expects.
        activity.findViewById(R.id.warning_label).performClick();
        assertTrue(runUntil(() -> frameLoaded(activity, 1), 20000));
        drawer(R.string.Subscription);
        shadowOf(activity).receiveResult(next(), 1, null); // the page's Create GIF with no frame marked opens the panel
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gif_progress_frame).getVisibility());
        activity.findViewById(R.id.gif_button).performClick();
        // The first click sets the label to USTART and the second starts writing; the test then
        // waits up to 30 s for the share chooser.
        assertEquals(activity.getString(R.string.USTART), text(R.id.gif_label));
        activity.findViewById(R.id.gif_button).performClick();
        assertTrue(runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 30000));

        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/gif", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Shared through a content URI with a provider authority rather than a file path; the file
        // itself is pflotsh.gif in the external files directory.
        assertEquals("com.acme.pflotsh.beach_a.provider", uri.getAuthority());
        File gif = new File(activity.getExternalFilesDir(null), "pflotsh.gif");
        byte[] bytes = Files.readAllBytes(gif.toPath());
        // Besides the GIF89a header and two images, each image must be half the map view's width
        // less one pixel.
        assertEquals("GIF89a", new String(bytes, 0, 6, "US-ASCII"));
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(gif));
        assertEquals(2, reader.getNumImages(true));
        assertEquals(activity.mapFragment.getView().getWidth() / 2 - 1, reader.read(0).getWidth());
        StormView stormView = activity.findViewById(R.id.storm_view); // back to the screen's own geometry
        // After writing, StormView's canvas width and density are back to the view's own; 2 is the
        // xhdpi density set in the config.
        assertEquals(stormView.getWidth(), stormView.canvasWidth);
        assertEquals(2f, stormView.density, 0f);

        drawer(R.string.CreateGif);
        assertEquals(activity.getString(R.string.GifHint), text(R.id.gif_label));
        // Two clicks start a new GIF. Pressing the negative button of the alert that follows
        // cancels it, so no share chooser starts within 3 s.
        activity.findViewById(R.id.gif_button).performClick();
        activity.findViewById(R.id.gif_button).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(3000);
        assertNull(next());
    }

    @Test
    public void observationReportIsPostedAndShown() throws Exception {
        start();
        deviceAt(47.3, 8.6, true);
        // Report first shows an info alert; its OK opens a sheet of report kinds.
        drawer(R.string.Report);
        assertEquals(activity.getString(R.string.ObservationInfoMessage),
                ((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString());
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
        pick(1); // "c": clouds
        pick(0); // "c1"
        assertEquals(activity.getString(R.string.obs_c1),
                ((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString());
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The posted report comes back as the last observation of the selected frame, with a code
        // starting with c1.
        assertTrue(runUntil(() -> {
            Observation[] shown = activity.getImageAt(activity.selectedIndex).observations;
            return shown != null && shown.length > 0 && shown[shown.length - 1].report_code.startsWith("c1");
        }, 20000));
    }

    /**
     * Clicks an item of the latest dialog's list through its click listener, using a freshly built
     * row view, then runs the looper 300 ms for the next sheet or alert.
     */
    private void pick(int position) throws InterruptedException {
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView list = sheet.findViewById(R.id.list_view);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        run(300);
    }

    @Test
    public void subscriptionPageAndUnpaidPurchaseAfterTheTrial() throws Exception {
        start();
        // Four seconds in, the licence check has shown the LicenseNotOk alert.
        run(4000);
        assertEquals(activity.getString(R.string.LicenseNotOk), ((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString());
        drawer(R.string.Subscription);
        Intent page = next();
        assertEquals("aboinfo", mode(page));
        // The subscription page is a StormDetailActivity in aboinfo mode that carries the
        // displayed price.
        assertEquals("CHF 4.00", page.getStringExtra("com.acme.pflotsh.stormDetailPriceExtra"));
        // RESULT_OK with no data is handled as a cancelled purchase, logged under "mapsactivity",
        // and the app stays unlicensed.
        shadowOf(activity).receiveResult(page, Activity.RESULT_OK, null);
        run(300);
        assertTrue(ShadowLog.getLogsForTag("mapsactivity").stream().anyMatch(log -> log.msg.equals("User cancelled purchase")));
        assertFalse(activity.licensed);

        // With the trial counter at 20, the limit found in the trial test, stepping back in time
        // is blocked: selectedTime stays put and the subscription page opens again.
        prefs().edit().putInt("com.acme.pflotsh.purchtries", 20).commit();
        Calendar shown = (Calendar) activity.selectedTime.clone();
        activity.findViewById(R.id.back_button).performClick();
        run(1000);
        assertEquals(shown, activity.selectedTime);
        assertEquals("aboinfo", mode(next()));
        assertFalse(activity.licensed);
    }

    @Test
    public void ownedSubscriptionLicensesTheAppAndIsAcknowledged() throws Exception {
        // A subscription purchase registered with the billing client before start is found at
        // startup; it licenses the app and is acknowledged.
        Purchase purchase = new Purchase("{\"productId\":\"com.acme.pflotsh.beach_a.subscription1y_a\",\"purchaseState\":1,\"purchaseToken\":\"t1\"}");
        BillingClient.registerPurchaseForTest("subs", purchase);
        start();
        assertTrue(activity.licensed);
        assertTrue(purchase.isAcknowledged());
    }

    @Test
    public void aboutKnowledgeSupportAndRateAppOpenTheirPages() throws Exception {
        start();
        drawer(R.string.About);
        Intent about = next();
        assertEquals("about", mode(about));
        // The about page gets the version name; the knowledge button opens the info page for the
        // current layer type, TMP2m.
        assertEquals("3.2.3", about.getStringExtra("com.acme.pflotsh.stormDetailVersionIntent"));
        activity.findViewById(R.id.knowledge_button).performClick();
        Intent info = next();
        assertEquals("info", mode(info));
        assertEquals("TMP2m", info.getStringExtra("type"));
        drawer(R.string.Support);
        // Support opens its page by URI, and Rate App opens a market details VIEW intent for the
        // package.
        assertEquals(Uri.parse("https://weather.example/ch/support.html"), next().getData());
        drawer(R.string.RateApp);
        Intent rate = next();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("market://details?id=com.acme.pflotsh.beach_a"), rate.getData());
    }

    @Test
    public void deepLinkSelectsTheLayer() throws Exception {
        activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("pflotshbeach://pflotshbeach/beach/TMPWATeuro")));
        assertEquals(activity.getString(R.string.watertemp), text(R.id.layer_label));
        // The layer chosen by a deep link is also written to the selectedtype preference as the
        // stored choice.
        assertEquals("TMPWATeuro", prefs().getString("com.acme.pflotsh.selectedtype", null));
    }

    @Test
    @Config(qualifiers = "+de")
    public void firstStartInGermanShowsTheWelcomeAndEveryScreenInGerman() throws Exception {
        // "+de" adds German to the configuration, which LocaleHelper then reports. The first start
        // also opens the welcome page, whose title is German too.
        activity = launch();
        assertEquals("de", LocaleHelper.getPreferredLanguage(activity));
        assertEquals("Temperatur", text(R.id.layer_label));
        Intent welcome = next();
        assertEquals("welcome", mode(welcome));
        StormDetailActivity page = Robolectric.buildActivity(StormDetailActivity.class, welcome).setup().get();
        assertEquals("Willkommen", ((TextView) page.findViewById(R.id.detail_title)).getText().toString());
    }

    @Test
    public void deepLinksOpenTheForecastOnceAndJumpToTimeAndPlace() throws Exception {
        activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("forecastbeach://forecast")));
        // The forecast link opens SummaryActivity once, and a pause and resume must not open it a
        // second time.
        assertEquals(1, started(SummaryActivity.class));
        leaveAndReturn(() -> { });
        run(300);
        assertEquals(0, started(SummaryActivity.class));

        Calendar hour = Calendar.getInstance();
        // The time is floored to a whole hour and then moved back one hour; for example, 14:37
        // gives 13:00. For the link, formatTimestamp's space becomes T and a Z is appended.
        hour.setTimeInMillis(System.currentTimeMillis() / 3600000 * 3600000 - 3600000);
        String link = "pflotshbeach://SIGWAVEHGT/" + DataListener.formatTimestamp(hour).replace(' ', 'T') + "Z/43.7/7.26";
        activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertTrue(runUntil(() -> activity.googleMap.getCameraPosition().target.latitude == 43.7f && frameLoaded(activity, activity.selectedIndex), 20000));
        assertEquals(activity.getString(R.string.wave), text(R.id.layer_label));
        assertEquals(hour.getTimeInMillis(), activity.selectedTime.getTimeInMillis());
    }

    @Test
    public void trialAllowsTwentyUsesAndAServerLicencePasses() throws Exception {
        start();
        // After the counter is reset, twenty checks pass and the twenty-first fails, with the
        // counter staying at 20 rather than counting on.
        prefs().edit().putInt("com.acme.pflotsh.purchtries", 0).commit();
        for (int i = 0; i < 20; i++) {
            assertTrue(activity.checkLicense(false));
        }
        assertFalse(activity.checkLicense(false));
        assertEquals(20, prefs().getInt("com.acme.pflotsh.purchtries", 0));

        String udid = prefs().getString("com.acme.pflotsh.udid", null);
        LayerItem messages = new LayerItem();
        messages.legend = "messages";
        // A messages line of "#!" followed by this device's udid licenses it, so the check passes
        // again.
        activity.onStringLoaded(messages, "#!" + udid + "\n");
        assertTrue(activity.checkLicense(false));
    }

    @Test
    public void messageKeysShowOnceAndAnUpdateOnceMore() throws Exception {
        start();
        LayerItem messages = new LayerItem();
        messages.legend = "messages";
        int before = ShadowDialog.getShownDialogs().size();
        // Three lines give two dialogs, the latest showing the text of the -storm1 line. Replaying
        // the same reply shows none, so each key is shown only once.
        activity.onStringLoaded(messages, "# comment\nstorm1 Storm ahead\n-storm1 Storm still ahead\n");
        run(100);
        assertEquals(before + 2, ShadowDialog.getShownDialogs().size());
        assertEquals("Storm still ahead", ((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString());
        activity.onStringLoaded(messages, "# comment\nstorm1 Storm ahead\n-storm1 Storm still ahead\n");
        run(100);
        assertEquals(before + 2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aLaterReportOfTheCurrentFrameMarksItLoaded() throws Exception {
        start();
        activity.timeView.setImageCounts(0, activity.futureCount); // as a later metadata answer resets the bar
        // Setting observations on the frame at historyCount, the current one, marks it loaded in
        // the reset bar.
        activity.getImageAt(activity.historyCount).setObservations(new Observation[0]);
        run(100);
        assertTrue(frameLoaded(activity, activity.historyCount));
    }

    @Test
    public void framesOutsideTheTimeBarAreNotSelected() throws Exception {
        start();
        // The time bar has one slot per entry of imagesReady. An index past it gives no frame and
        // cannot be selected, while historyCount, the start selection, can.
        int slots = activity.timeView.imagesReady.length;
        assertSame(activity.getImageAt(activity.historyCount), activity.getImageAt(activity.selectedIndex));
        assertNull(activity.getImageAt(slots + 1));
        assertFalse(activity.trySelect(slots + 1, false));
        assertTrue(activity.trySelect(activity.historyCount, false));
    }
}
