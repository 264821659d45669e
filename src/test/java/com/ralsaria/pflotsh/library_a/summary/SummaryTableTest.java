/*
 * Tests how SummaryUtils turns hourly forecast series into SummaryTableItem rows, how an item
 * picks its weather icon and value ranges, how GraphView draws a row, and when SummaryActivity
 * shows its storm warning. build parses JSON arrays keyed by series name into SummaryValue2
 * arrays, runs summariesReadyV2, and keeps the list its delegate receives in table; row then finds
 * an item by day and type. Time stamps come from ts, so the data lands on the same local days
 * whenever the tests run. Getters take a series index and an hour, and cells without a value read
 * 999.
 */
package com.ralsaria.pflotsh.library_a.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.google.gson.Gson;
import com.ralsaria.pflotsh.library_a.R;
import com.ralsaria.pflotsh.server.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SummaryTableTest {

    private ArrayList<SummaryTableItem> table;

    /** Time stamp as the server sends it for local hour {@code hour} of the day {@code day} days from today. */
    private static String ts(int day, int hour) {
        // Midnight today in the default zone is taken first, then days are added and the hour is
        // set, so ts(-1, 22) is 22:00 local yesterday, also across a month end.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'", Locale.US);
        // Formatting in UTC with a literal +00:00 suffix gives the true instant: in a zone two
        // hours ahead of UTC, ts(0, 12) prints 10:00:00+00:00 of today.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(cal.getTime());
    }

    private void build(String... keysAndJson) {
        HashMap<String, SummaryValue2[]> models = new HashMap<>();
        // Arguments alternate between key and JSON; an odd count throws
        // ArrayIndexOutOfBoundsException when reading the last key's JSON.
        for (int i = 0; i < keysAndJson.length; i += 2) {
            models.put(keysAndJson[i], new Gson().fromJson(keysAndJson[i + 1], SummaryValue2[].class));
        }
        SummaryUtils utils = new SummaryUtils();
        // The tests read table right after summariesReadyV2 returns, so they rely on the delegate
        // being called before it returns.
        utils.summaryDelegate = (items, appWidgetId) -> table = items;
        utils.summariesReadyV2(models);
    }

    private SummaryTableItem row(int day, SummaryTableItem.Type type) {
        for (SummaryTableItem item : table) {
            // Returns the first match or null; the null case is how the tests check that a row was
            // dropped.
            if (item.dayNum == day && item.type == type) return item;
        }
        return null;
    }

    @Test
    public void modelSeriesFillsOneRowPerTypeInLevels() {
        build("models2", "[{\"ts\":\"" + ts(0, 12) + "\",\"mo\":\"WRFALPS\",\"su\":0.95,\"ct\":95,\"pr\":12,\"sn\":2.5,"
                        + "\"th\":\"SevereThunderstorm\",\"dp\":19,\"gu\":101,\"fo\":1},"
                        + "{\"ts\":\"" + ts(0, 15) + "\",\"mo\":\"ECMWF\",\"su\":0.5,\"ct\":30,\"pr\":0.2,\"gu\":55}]",
                "common", "[{\"ts\":\"" + ts(0, 12) + "\",\"pop\":80,\"pop1\":40,\"pop10\":5,\"tl\":21.57,\"td\":-0.35}]");

        SummaryTableItem sun = row(0, SummaryTableItem.Type.SUNCLOUD);
        assertEquals(7, sun.getVal(1, 12));            // 12 mm overrides sun and cloud
        assertEquals(5, sun.getVal(1, 15));            // 0.2 mm
        // The day sum of series 1 adds both values: 12 + 0.2 = 12.2 mm.
        assertEquals(12.2, sun.getPrecSum(1), 1e-9);
        assertEquals(3, row(0, SummaryTableItem.Type.SNOW).getVal(1, 12));
        assertEquals(4, row(0, SummaryTableItem.Type.THUNDERSTORM).getVal(1, 12));
        assertEquals(2, row(0, SummaryTableItem.Type.HUMIDITY).getVal(1, 12));
        assertEquals(3, row(0, SummaryTableItem.Type.GUSTS).getVal(1, 12));
        assertEquals(1, row(0, SummaryTableItem.Type.GUSTS).getVal(1, 15));
        assertEquals(2, row(0, SummaryTableItem.Type.FOG).getVal(1, 12));
        // the row is the series (models2 = 1), the recorded model comes from "mo"
        assertEquals(0, sun.usedModel[1][12]);
        assertEquals(2, sun.usedModel[1][15]);
        assertTrue(sun.hasSuperHD);
        // Expected to be the hour of the series' last value, 15:00.
        assertEquals(15, sun.getModelEnd(1));
        // common: probabilities in rows 0..2, temperature and dew point in tenths
        SummaryTableItem prob = row(0, SummaryTableItem.Type.HISTOGRAM_PROB);
        assertEquals(80, prob.getVal(0, 12));
        assertEquals(40, prob.getVal(1, 12));
        assertEquals(5, prob.getVal(2, 12));
        SummaryTableItem temp = row(0, SummaryTableItem.Type.HISTOGRAMS);
        // tl 21.57 becomes 215 and td -0.35 becomes -3: the values are scaled by ten and cut
        // toward zero, since rounding would give 216.
        assertEquals(215, temp.getVal(0, 12));
        assertEquals(-3, temp.getVal(1, 12));
    }

    @Test
    public void gapsAreFilledFromNeighboursAndEmptyRowsAreDropped() {
        build("models1", "[{\"ts\":\"" + ts(0, 6) + "\",\"mo\":\"ICON00625\",\"ct\":95},"
                + "{\"ts\":\"" + ts(0, 9) + "\",\"ct\":1}]");

        SummaryTableItem sun = row(0, SummaryTableItem.Type.SUNCLOUD);
        assertEquals(999, sun.getVal(0, 3));           // three hours before the first value
        assertEquals(-4, sun.getVal(0, 4));            // two before: taken from hour 6
        assertEquals(0, sun.getVal(0, 7));             // the value two hours later wins over the one before
        assertEquals(0, sun.getVal(0, 23));            // the last value is carried to the end of the day
        assertEquals(11, sun.usedModel[0][9]);         // a value without "mo" keeps the previous model
        assertEquals(999, sun.getVal(1, 6));           // the other series stay empty
        // snow, thunderstorm, humidity, gusts and fog are all level 0: no rows for them
        assertNull(row(0, SummaryTableItem.Type.SNOW));
        assertNull(row(0, SummaryTableItem.Type.FOG));
        assertEquals(2, table.size());                 // header + sun/cloud
    }

    @Test
    public void rowsAreGroupedByDayUnderOneHeaderAndOnlyTodayIsShown() {
        build("models1", "[{\"ts\":\"" + ts(-1, 22) + "\",\"ct\":95},"
                        + "{\"ts\":\"" + ts(1, 10) + "\",\"ct\":95,\"gu\":60},"
                        + "{\"ts\":\"" + ts(0, 10) + "\",\"ct\":95,\"sn\":1},"
                        + "{\"ts\":\"" + ts(8, 10) + "\",\"ct\":95}]",
                "models3", "[{\"ts\":\"" + ts(7, 10) + "\",\"ct\":95}]");

        List<String> order = new ArrayList<>();
        for (SummaryTableItem item : table) {
            order.add(item.dayNum + " " + item.type + " " + item.isShown);
        }
        // The input lists day 1 before day 0, so the expected order also shows that rows are
        // sorted by day; yesterday's value and the models1 value on day 8 give no rows, while
        // models3 on day 7 does, and only day 0 is marked shown.
        assertEquals(List.of("0 HEADER true", "0 SUNCLOUD true", "0 SNOW true",
                "1 HEADER false", "1 SUNCLOUD false", "1 GUSTS false",
                "7 HEADER false", "7 SUNCLOUD false"), order);
    }

    @Test
    public void commonSeriesIsReadForItsFirst192HoursOnly() {
        StringBuilder json = new StringBuilder("[");
        for (int h = 0; h < 200; h++) {             // from yesterday 0:00; past hours count too
            // ts(h / 24 - 1, h % 24) turns h into day and hour: h = 191 is day 6 at 23:00 and h =
            // 192 is day 7 at 0:00, so hours 192..199 fall on day 7.
            json.append(h == 0 ? "" : ",").append("{\"ts\":\"").append(ts(h / 24 - 1, h % 24)).append("\",\"pop\":50}");
        }
        build("common", json.append("]").toString());

        // Hour 191, the 192nd value, is the last one read: day 6 at 23:00 is filled, while the day
        // 7 values make no row.
        assertEquals(50, row(6, SummaryTableItem.Type.HISTOGRAM_PROB).getVal(0, 23));
        assertNull(row(7, SummaryTableItem.Type.HISTOGRAM_PROB));
    }

    /**
     * Every cell of all three series is first set to 999, then hourlyValues are written from hour
     * 0 into the given series only.
     */
    private static SummaryTableItem item(SummaryTableItem.Type type, int model, int... hourlyValues) {
        SummaryTableItem item = new SummaryTableItem();
        item.type = type;
        for (int m = 0; m < 3; m++) {
            for (int h = 0; h < 24; h++) item.setVal(m, h, 999);
        }
        for (int h = 0; h < hourlyValues.length; h++) item.setVal(model, h, hourlyValues[h]);
        return item;
    }

    @Test
    public void weatherIconIsChosenFromTheDaysStrongestValues() {
        SummaryTableItem sun = item(SummaryTableItem.Type.SUNCLOUD, 0, -4, -1, 5, 1);
        sun.addPrec(0, 3.0);
        ArrayList<SummaryTableItem> day = new ArrayList<>(List.of(sun,
                item(SummaryTableItem.Type.THUNDERSTORM, 2, 0, 2),
                item(SummaryTableItem.Type.GUSTS, 0, 0, 0),
                item(SummaryTableItem.Type.HISTOGRAMS, 0, 215, -35, 120)));

        assertEquals("ccpxs", sun.getWeatherIcon(day));   // "cc" stays after a later -1; sun from level 1
        assertEquals("lxx", sun.icon2Name);
        // The temperature range comes from the HISTOGRAMS item's tenths: -35 gives -3.5 and 215
        // gives 21.5, with 120 lying between them.
        assertEquals(-3.5, sun.mintemp, 1e-6);
        assertEquals(21.5, sun.maxtemp, 1e-6);

        sun.setVal(1, 0, 0);                              // heavy precipitation in the second series
        sun.setVal(1, 1, 7);
        sun.addPrec(1, 9.5);
        assertEquals("ccpps", sun.getWeatherIcon(day));
        assertEquals(3.0, sun.minprec, 1e-9);             // the header's range over the series' day sums
        assertEquals(9.5, sun.maxprec, 1e-9);
        sun.setVal(2, 1, 6);                              // a series with no value at 0:00 counts too
        sun.addPrec(2, 20);
        sun.getWeatherIcon(day);
        assertEquals(20, sun.maxprec, 1e-9);

        ArrayList<SummaryTableItem> calm = new ArrayList<>(List.of(item(SummaryTableItem.Type.SUNCLOUD, 0, 0, -2),
                item(SummaryTableItem.Type.SNOW, 1, 1)));
        assertEquals("cxxxx", calm.get(0).getWeatherIcon(calm));
        assertEquals("xxs", calm.get(0).icon2Name);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBarRunEndsWhereTheSignTurnsAndTheNextStartsThere() {
        // Series 0 holds +1 for hours 0..5 and -1 for hours 6..11, so the sign turns at 6:00.
        SummaryTableItem sun = item(SummaryTableItem.Type.SUNCLOUD, 0, 1, 1, 1, 1, 1, 1, -1, -1, -1, -1, -1, -1);
        // Series 0 and hour 11 are given, hour 11 being the last one with a value.
        sun.setModelEnd(0, 11, 1);
        sun.dayNum = 1;                                   // tomorrow: no hours dimmed as past
        GraphView graph = new GraphView(RuntimeEnvironment.getApplication());
        graph.summaryTableItem = sun;
        // If the 24 hours span the whole 480 px, each hour is 20 px wide: x = 110 lies in hour 5
        // and x = 130 in hour 6, on either side of the turn at x = 120.
        graph.layout(0, 0, 480, 100);
        // getPixel returns drawn colours only because the test runs in native graphics mode;
        // Robolectric's legacy mode records canvas calls without rendering pixels.
        Bitmap bitmap = Bitmap.createBitmap(480, 100, Bitmap.Config.ARGB_8888);
        graph.draw(new Canvas(bitmap));
        assertEquals(Color.rgb(255, 187, 16), bitmap.getPixel(110, 25));   // sun up to 6:00
        assertEquals(Color.rgb(171, 171, 171), bitmap.getPixel(130, 25));  // clouds from 6:00
    }

    @Test
    public void stormBannerLooksAtTheCurrentHourOfTheDay() {
        TimeZone zone = TimeZone.getDefault();
        // offset is the zone shift that makes the local hour 15 now: at 9:xx UTC it is (15 - 9 +
        // 24) % 24 = 6, giving GMT+06:00.
        int offset = (15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 24) % 24;
        // Shifts above 14 wrap to negative ones, as zone offsets stop at +14: 20 becomes
        // GMT-04:00, where 19:xx UTC is 15:xx local.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", offset > 14 ? offset - 24 : offset)));
        try {
            ReplacementServer.start();
            SummaryActivity activity = Robolectric.buildActivity(SummaryActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                    SummaryActivity.class).putExtra("latitude", 47.366).putExtra("longitude", 8.55)).setup().get();
            ResolveInfo stormApp = new ResolveInfo();            // the warning shows only when the storm app is there
            stormApp.activityInfo = new ActivityInfo();
            stormApp.activityInfo.packageName = "com.ralsaria.pflotsh.storm";
            stormApp.activityInfo.name = "MainActivity";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pflotshstorm://test")), stormApp);
            SummaryTableItem storm = item(SummaryTableItem.Type.THUNDERSTORM, 0);
            storm.setVal(0, 15, 2);                       // a storm at 15:00 and 16:00, local time
            storm.setVal(0, 16, 2);
            // The list is replaced after setup, so checkIfInStorm sees only this storm row.
            activity.tableItems = new ArrayList<>(List.of(storm));
            activity.checkIfInStorm();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.warning_layout).getVisibility());
        } finally {
            // Restoring the zone in finally keeps the shifted zone out of later tests even when an
            // assertion fails.
            TimeZone.setDefault(zone);
        }
    }
}
