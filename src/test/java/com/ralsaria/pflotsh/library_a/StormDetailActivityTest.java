/*
 * Drives StormDetailActivity through its intent extras and checks what it shows and returns. A
 * mode string under the detail key selects the subscription page, the about page, layer info, or a
 * storm given as JSON; a station, a flood or an air-pollution reading arrives under its own extra
 * with the mode left out. Each test builds the intent as the calling screen would, starts the
 * activity with setup(), and reads the title and text views or the result code set by a click.
 * Before each test every download slot is marked busy; after it, the queue is emptied and the
 * slots are freed again.
 */
package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StormDetailActivityTest {

    private static Intent intent(String mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StormDetailActivity.class);
        // A null mode leaves the extra out, as the station, flood and air-pollution cases need;
        // the storm case passes its JSON as the mode itself.
        if (mode != null) intent.putExtra("com.ralsaria.pflotsh.stormDetailIntent", mode);
        return intent;
    }

    private static StormDetailActivity start(Intent intent) {
        return Robolectric.buildActivity(StormDetailActivity.class, intent).setup().get();
    }

    /** Keeps history requests queued (all loader slots taken), so no test reaches a real server. */
    @Before
    public void holdDownloads() {
        // Clearing first drops requests that an earlier test may have left in the instance
        // returned by getInstance.
        DownloadManager.getInstance().requestQueue.clear();
        DownloadManager.getInstance().activeRequests = DownloadManager.getInstance().maxConcurrentRequests;
    }

    @After
    public void releaseDownloads() {
        DownloadManager.getInstance().requestQueue.clear();
        // Setting 0 frees every slot again; left taken, downloads in a later test that uses the
        // same instance would never start.
        DownloadManager.getInstance().activeRequests = 0;
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView and NullPointerException if the
        // id is absent from the layout, so a wrong layout fails at once.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void subscriptionPageShowsPriceAndLicenceAndAnswersTheMap() {
        // as MapsActivity.showPurchaseScreen starts it
        Intent intent = intent("aboinfo");
        intent.putExtra("com.acme.pflotsh.stormDetailPriceExtra", "CHF 5.00");
        intent.putExtra("com.acme.pflotsh.stormLicensedExtra", false);
        // The text checked below is expected to reflect all three extras: the price, the missing
        // licence and the spent free uses.
        intent.putExtra("com.acme.pflotsh.showAlertExtra", true);
        StormDetailActivity activity = start(intent);
        String shown = text(activity, R.id.detail_text);
        assertTrue(shown, shown.contains("CHF 5.00") && shown.contains("no active subscription") && shown.contains("free uses are over"));
        ((Button) activity.findViewById(R.id.detail_ok)).performClick();
        // The OK button is expected to set RESULT_OK, the answer the map screen receives.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // A new activity from the same intent is needed because the first has already set its
        // result; clicking the image is expected to return 1 (RESULT_FIRST_USER), distinct from
        // RESULT_OK (-1) and RESULT_CANCELED (0).
        activity = start(intent);
        activity.findViewById(R.id.detail_gif).performClick();
        assertEquals(1, shadowOf(activity).getResultCode());
    }

    @Test
    public void aboutShowsTheVersionAndInfoExplainsTheLayer() {
        Intent about = intent("about");
        about.putExtra("type", "TMP2m");
        about.putExtra("com.acme.pflotsh.stormDetailVersionIntent", "3.2.3");
        StormDetailActivity activity = start(about);
        assertEquals("Pflotsh Beach", text(activity, R.id.detail_title));
        assertTrue(text(activity, R.id.detail_text).contains("3.2.3"));
        activity.findViewById(R.id.detail_ok).performClick();
        // In about mode the same OK button is expected to give RESULT_CANCELED, unlike on the
        // subscription page.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        Intent info = intent("info");
        info.putExtra("type", "SIGWAVEHGT");
        activity = start(info);
        // Without the layer-info preference the text is exactly the string resource named after
        // the type.
        assertEquals(activity.getString(R.string.info_SIGWAVEHGT), text(activity, R.id.detail_text));
        // commit writes synchronously, so the activity started on the next line already sees the
        // flag; with it set, the text is expected to end with the raw type name.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("com.ralsaria.library.layerinfo.preferencekey", true).commit();
        assertTrue(text(start(info), R.id.detail_text).endsWith("SIGWAVEHGT"));
    }

    @Test
    public void stationDetailsShowItsValues() {
        // as StormView.selectAt starts it for a tapped station
        Measurement station = new Gson().fromJson("{\"n\":\"Zürich / Fluntern\",\"lat\":47.378,\"lon\":8.566,\"a\":556,"
                + "\"t\":\"2024-06-10 12:00\",\"s\":\"SMA\",\"v\":{\"temperature\":\"21.5\",\"wind\":\"10\",\"humidity\":\"55\"}}", Measurement.class);
        Intent intent = intent(null);
        // The station travels as JSON re-serialized from a parsed Measurement, with its time stamp
        // in epoch milliseconds in a separate extra.
        intent.putExtra("com.ralsaria.pflotsh.measurementDetailIntent", new Gson().toJson(station));
        intent.putExtra("com.ralsaria.pflotsh.measurementDetailIntentTimeStamp", 1718020800000L);
        StormDetailActivity activity = start(intent);
        assertEquals("Zürich / Fluntern", text(activity, R.id.detail_title));
        String shown = text(activity, R.id.detail_text);
        // Each entry of v is expected to appear as a label and value, so the key temperature turns
        // into "Temperature: 21.5", and the s field is shown too.
        assertTrue(shown, shown.contains("SMA") && shown.contains("Temperature: 21.5") && shown.contains("Humidity: 55"));
    }

    @Test
    public void stormFloodAndAirPollutionShowTheirData() {
        // A mode that names none of the pages is read as storm JSON; only the intensity field is
        // checked in the text.
        StormDetailActivity activity = start(intent("{\"lat\":47.5,\"lon\":8.7,\"forecast_lat\":47.6,\"forecast_lon\":8.9,\"intensity\":\"heavy\"}"));
        assertTrue(text(activity, R.id.detail_text).contains("heavy"));

        Intent flood = intent(null);
        flood.putExtra("com.ralsaria.pflotsh.floodDetailIntent", "{\"warning_level\":\"3\",\"polygon\":[{\"lat\":47,\"lon\":8},{\"lat\":47.5,\"lon\":8.5}]}");
        // Only the warning level is checked; the polygon merely has to parse.
        assertTrue(text(start(flood), R.id.detail_text).contains("Warning level: 3"));

        Intent air = intent(null);
        air.putExtra("com.ralsaria.pflotsh.measurementAirPollutionDetailIntent", "{\"lat\":47.4,\"lon\":8.5,\"v\":{\"PM10\":\"12.5\"}}");
        air.putExtra("com.ralsaria.pflotsh.measurementDetailIntentTimeStamp", 1718020800000L);
        // For air pollution the text is expected to open with the PM10 value itself, not with a
        // label.
        assertTrue(text(start(air), R.id.detail_text).startsWith("12.5"));
    }
}
