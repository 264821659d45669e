/*
 * Shows a scrollable per-day forecast summary for the latitude and longitude passed as intent
 * extras, one graph row per day and weather type with a collapsible header per day. Rows are kept
 * in the ordered list tableItems, which getItem fills in place and notifyDataSetChanged replaces
 * as a whole before refreshing the adapter and the storm warning on the UI thread. The adapter and
 * both click handlers map a visible list position back to tableItems by skipping hidden non-header
 * rows. Tapping a row either returns a type string and timestamp as the activity result or opens
 * another app through a custom URI, depending on the app package and which handlers are installed.
 */
package com.ralsaria.pflotsh.library_a.summary;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralsaria.pflotsh.library_a.BaseActivity;
import com.ralsaria.pflotsh.library_a.StormDetailActivity;
import com.ralsaria.pflotsh.library_a.SummaryDelegate;
import com.ralsaria.pflotsh.library_a.WeatherHelper;
import com.ralsaria.pflotsh.library_a.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SummaryActivity extends BaseActivity implements SummaryDelegate {
    // Quick and dirty storm overview tables

    boolean darkMode = false;

    /**
     * Counts whole calendar days from first to second, correcting for a daylight saving switch in
     * between. Two local midnights across a fall-back change are 49 hours apart; first is in
     * daylight time and second is not, so one hour is subtracted, giving 48 hours and 2 days.
     * Across a spring-forward change the 47 hours get one hour added; without it floor(47/24)
     * would give 1. The result can be negative if second is before first.
     */
    public static long daysBetween(Calendar first, Calendar second) {
        double diff = second.getTimeInMillis() - first.getTimeInMillis();
        // Incorporate daylight saving results
        TimeZone tz = TimeZone.getDefault();
        boolean daylight1 = tz.inDaylightTime(new Date(first.getTimeInMillis()));
        boolean daylight2 = tz.inDaylightTime(new Date(second.getTimeInMillis()));
        if (daylight1 && !daylight2) {
            diff -= 60 * 60 * 1000;
        } else if (!daylight1 && daylight2) {
            diff += 60 * 60 * 1000;
        }
        return (long) Math.floor(diff / (1000.0 * 60 * 60 * 24));
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" timestamp read as UTC and returns a Calendar in the default
     * zone for that instant, or null after logging when parsing fails, so callers must check for
     * null.
     */
    public static Calendar getCalendarFromTimeStamp(String timeStampString) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date updateDate;
        try {
            updateDate = dateFormat.parse(timeStampString);
            calendar.setTime(updateDate);
        } catch (Exception e) {
            Log.e("SummaryActivity", e.getLocalizedMessage());
            return null;
        }
        return calendar;
    }

    /**
     * Formats the Calendar's instant as a UTC "yyyy-MM-dd HH:mm:ss" string, the same pattern
     * getCalendarFromTimeStamp parses; used when building the external URI in the row click
     * handler.
     */
    public static String getUTCdatetimeAsString(Calendar c) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        return df.format(new Date(c.getTimeInMillis()));
    }

    boolean precipitationProbabilityReady = false;

    boolean summaryValuesReady = false;
    boolean started = false;

    boolean nerdMode = false;

    HashMap<String, SummaryValue[]> summaryValues;

    /**
     * Decides whether to show the storm warning by looking only at today's rows (dayNum 0) at the
     * current hour and the next one. Thunderstorm rows match on a value of 2 or 4 and sun/cloud
     * rows on a value from 6 to 8, both in any of models 0 to 2; the probability row matches on 75
     * to 100 in model 0 only. After the first match every later iteration skips all branches,
     * since each one requires isInStorm to be false.
     */
    public void checkIfInStorm() {
        int currentHour = new GregorianCalendar().get(Calendar.HOUR_OF_DAY);

        // Capped at 22 so that currentHour + 1 is at most 23 and stays inside the 24 hourly slots;
        // from 23:00 on, the check looks at hours 22 and 23.
        if (currentHour > 22) {
            currentHour = 22;
        }
        boolean isInStorm = false;

        for (int i = 0; i < tableItems.size(); i++) {
            SummaryTableItem item = tableItems.get(i);
            if (item.dayNum != 0) {
                continue;
            }

            if (!isInStorm && item.type == SummaryTableItem.Type.THUNDERSTORM) {
                if (item.getVal(0, currentHour) == 2 || item.getVal(0, currentHour) == 4 ||
                        item.getVal(1, currentHour) == 2 || item.getVal(1, currentHour) == 4 ||
                        item.getVal(2, currentHour) == 2 || item.getVal(2, currentHour) == 4) {
                    isInStorm = true;
                    continue;
                }
                if (item.getVal(0, currentHour + 1) == 2 || item.getVal(0, currentHour + 1) == 4 ||
                        item.getVal(1, currentHour + 1) == 2 || item.getVal(1, currentHour + 1) == 4 ||
                        item.getVal(2, currentHour + 1) == 2 || item.getVal(2, currentHour + 1) == 4) {
                    isInStorm = true;
                    continue;
                }
            } else if (!isInStorm && item.type == SummaryTableItem.Type.SUNCLOUD) {
                if (item.getVal(0, currentHour) >= 6 && item.getVal(0, currentHour) <= 8 ||
                        item.getVal(1, currentHour) >= 6 && item.getVal(1, currentHour) <= 8 ||
                        item.getVal(2, currentHour) >= 6 && item.getVal(2, currentHour) <= 8) {
                    isInStorm = true;
                    continue;
                }
                if (item.getVal(0, currentHour + 1) >= 6 && item.getVal(0, currentHour + 1) <= 8 ||
                        item.getVal(1, currentHour + 1) >= 6 && item.getVal(1, currentHour + 1) <= 8 ||
                        item.getVal(2, currentHour + 1) >= 6 && item.getVal(2, currentHour + 1) <= 8) {
                    isInStorm = true;
                    continue;
                }
            } else if (!isInStorm && item.type == SummaryTableItem.Type.HISTOGRAM_PROB) {
                if ((item.getVal(0, currentHour) >= 75 && item.getVal(0, currentHour) <= 100)) {
                    isInStorm = true;
                    continue;
                }
                if ((item.getVal(0, currentHour + 1) >= 75 && item.getVal(0, currentHour + 1) <= 100)) {
                    isInStorm = true;
                    continue;
                }
            }
        }
        // The warning is only shown when the storm app can handle it
        Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("pflotshstorm://test"));
        // With no activity registered for the storm URI scheme the warning stays hidden, whatever
        // the table says.
        if (intent1.resolveActivity(this.getPackageManager()) == null) {
            showWarning(false);
        } else {
            showWarning(isInStorm);
        }
    }

    /**
     * Looks up a drawable by resource name, e.g. "summary_snow" from the adapter; returns null
     * after logging when no drawable has that name, and ImageView then shows nothing.
     */
    public Drawable getDrawable(String name) {
        Resources resources = getResources();
        int resourceId = resources.getIdentifier(name, "drawable", getPackageName());
        if (resourceId == 0) {
            Log.e("pflotshStorm", "String " + name + " not found in translations");
            return null;
        } else {
            return resources.getDrawable(resourceId);
        }
    }

    PrecipitationProbability precipitationProbability;

    /**
     * Returns the row for this day and type, creating it if needed. The list is kept sorted by the
     * key dayNum * 100 + type ordinal, e.g. day 1 with ordinal 3 gives 103 and is inserted before
     * the first row whose key exceeds 103, or appended if none does. The ordering holds only while
     * every row is added through this method and there are fewer than 100 types.
     */
    public SummaryTableItem getItem(Calendar cal, int dayNum, String dayStr, SummaryTableItem.Type type) {

        int insert = tableItems.size();
        for (int i = 0; i < tableItems.size(); i++) {
            SummaryTableItem item = tableItems.get(i);
            // The insert index is taken only once, at the first larger key, because insert stops
            // equalling size() after it is set.
            if (insert == tableItems.size() && (item.dayNum * 100 + item.type.ordinal() > dayNum * 100 + type.ordinal())) {
                insert = i;
            }

            if (item.type == type && item.dayNum == dayNum) {
                return item;
            }
        }

        // Not yet in table, add an item!

        SummaryTableItem item = new SummaryTableItem();
        // A separate Calendar is copied from cal so that the caller can go on changing its own
        // instance without moving this row's day.
        item.cal = Calendar.getInstance(); // cal may be reused and changed
        item.cal.setTimeInMillis(cal.getTimeInMillis());
        item.dayNum = dayNum;
        item.dayStr = dayStr;
        item.type = type;
        // Every hour of all three models starts at 999 in both the values and usedModel; the click
        // handler treats 999 as no data.
        for (int model = 0; model <= 2; model++) {
            for (int hour = 0; hour < 24; hour++) {
                item.setVal(model, hour, 999);
                item.usedModel[model][hour] = 999;
            }
        }
        double sunrise = WeatherHelper.computeSunTime(cal, this.latitude, this.longitude, true);
        double sunset = WeatherHelper.computeSunTime(cal, this.latitude, this.longitude, false);

        // Shift sunrise and sunset by the local time zone offset in whole hours
        int offset = TimeZone.getDefault().getOffset(cal.getTimeInMillis()) / (1000 * 60 * 60);
        item.sunrise = sunrise + offset;
        item.sunset = sunset + offset;

        tableItems.add(insert, item);
        return item;
    }

    Bitmap rainBitmap;

    /**
     * Decodes the rain drawable once on first use and returns the cached bitmap on every later
     * call.
     */
    public Bitmap getRainBitmap() {
        if (this.rainBitmap == null) {
            this.rainBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rain);
        }
        return rainBitmap;
    }

    /**
     * Returns 0, after logging, when no drawable has this name; callers must handle that id.
     */
    public int getResId(String drawableName) {
        int id = getResources().getIdentifier(drawableName, "drawable", getPackageName());
        if (id == 0) {
            Log.e("pflotshStorm", "String " + drawableName + " not found in resources");
        }
        return id;
    }

    BaseAdapter adapter;
    ListView listView;

    @Override
    public void notifyDataSetChanged(ArrayList<SummaryTableItem> tableItems, int appWidgetId) {
        this.tableItems = tableItems;
        this.runOnUiThread(

                new Runnable() {
                    public void run() {
                        checkIfInStorm();
                        adapter.notifyDataSetChanged();
                    }
                });

    }

    /**
     * Ordered day/type rows, including one HEADER row per day; rows with isShown false stay in the
     * list but are not displayed.
     */
    ArrayList<SummaryTableItem> tableItems;
    SummaryUtils utils;
    /**
     * Taken from the "latitude" and "longitude" intent extras in onCreate, defaulting to 0 when
     * absent.
     */
    double latitude, longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below and before showWarning, which
        // looks up the warning views.
        setContentView(R.layout.activity_summary);

        int nightModeFlags = this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Dark mode follows the system night mode when the activity is created and is handed to
        // each GraphView in getView.
        darkMode = nightModeFlags == Configuration.UI_MODE_NIGHT_YES;

        listView = findViewById(R.id.summary_list);

        // Starts as an empty list so that the adapter and click handlers can run before the first
        // result arrives.
        tableItems = new ArrayList<>();

        showWarning(false);

        final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        latitude = getIntent().getDoubleExtra("latitude", 0);
        longitude = getIntent().getDoubleExtra("longitude", 0);

        Log.v(TAG, "Lat = " + latitude + " ; Lon = " + longitude);

        adapter = new BaseAdapter() {

            public int getCount() {
                // Only headers and rows with isShown set are counted; getView and the click
                // handler rely on the same rule to map positions.
                if (tableItems == null) {
                    return 0;
                }
                int count = 0;
                for (int i = 0; i < tableItems.size(); i++) {
                    SummaryTableItem item = tableItems.get(i);
                    if (item.isShown || item.type == SummaryTableItem.Type.HEADER) {
                        count++;
                    }
                }
                return count;
            }

            public Object getItem(int position) {
                return null;
            }

            public long getItemId(int position) {
                return 0;
            }

            public boolean isEnabled(int position) {
                return true;
            }

            // Reports whether any installed activity handles the storm URI scheme, the same test
            // checkIfInStorm uses.
            public boolean isInPflotshRange() {
                Intent intent1 = new Intent(Intent.ACTION_VIEW);
                intent1.setData(Uri.parse("pflotshstorm://test"));

                return intent1.resolveActivity(getPackageManager()) != null;
            }

            public View getView(int position, View convertView, ViewGroup parent) {

                ViewHolder holder;
                // Rows are recycled: a new row is inflated only when no convertView is given, and
                // its two child views are kept in a ViewHolder tag.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.summary_list_item, parent, false);
                    holder = new ViewHolder();
                    holder.graphView = convertView.findViewById(R.id.graph_view);
                    holder.imageView = convertView.findViewById(R.id.icon_view);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Walks the visible rows until the count reaches position; if none matches, the
                // first list row is used instead.
                SummaryTableItem item = tableItems.get(0);
                int index = 0;
                for (int i = 0; i < tableItems.size(); i++) {
                    if (tableItems.get(i).isShown || tableItems.get(i).type == SummaryTableItem.Type.HEADER) {
                        if (index == position) {
                            item = tableItems.get(i);
                            break;
                        }
                        index++;
                    }
                }
                holder.imageView.setVisibility(View.VISIBLE);
                // The enum name in lower case picks the icon, e.g. Type.SNOW gives "summary_snow";
                // sun/cloud rows get their icon name from the row's own data and the whole list.
                String type = item.type.toString().toLowerCase();
                if ("header".equals(type)) {
                    holder.imageView.setVisibility(View.GONE);
                    holder.imageView.setImageDrawable(null);
                } else {
                    holder.imageView.setVisibility(View.VISIBLE);
                    if (type.equals("suncloud")) {
                        holder.imageView.setImageDrawable(getDrawable(item.getWeatherIcon(tableItems)));
                    } else {
                        holder.imageView.setImageDrawable(getDrawable("summary_" + type));
                    }
                }
                // The GraphView draws from these fields, so all of them are set again on every
                // bind of a recycled row and invalidate() forces the redraw.
                holder.graphView.summaryTableItem = item;
                holder.graphView.tableItems = tableItems;
                holder.graphView.nerdMode = nerdMode;
                holder.graphView.darkMode = darkMode;
                holder.graphView.summaryActivity = SummaryActivity.this;
                holder.graphView.invalidate();

                return convertView;
            }

        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SummaryTableItem item = tableItems.get(0);
                int index = 0;
                for (int i = 0; i < tableItems.size(); i++) {
                    if (tableItems.get(i).isShown || tableItems.get(i).type == SummaryTableItem.Type.HEADER) {
                        if (index == position) {
                            item = tableItems.get(i);
                            break;
                        }
                        index++;
                    }
                }
                // A tap on a header flips isShown for every row of that day, header included;
                // headers stay counted whatever their flag, so the day only folds and unfolds.
                if (item.type == SummaryTableItem.Type.HEADER) {
                    for (int i = 0; i < tableItems.size(); i++) {
                        SummaryTableItem item2 = tableItems.get(i);
                        if (item2.dayNum != item.dayNum) {
                            continue;
                        }
                        item2.isShown = !item2.isShown;
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    // Find the first hour with data; only searched for the first two days
                    int firstAvailableHour;
                    // Only days 0 and 1 are searched; for later days the loop never runs and the
                    // hour stays 0. The search stops at the first hour where any model holds a
                    // value other than 0 or 999, and ends with 24 when none does, which a lenient
                    // Calendar rolls to midnight of the next day.
                    for (firstAvailableHour = 0; item.dayNum < 2 && firstAvailableHour < 24; firstAvailableHour++) {
                        int value0 = item.getVal(0, firstAvailableHour);
                        int value1 = item.getVal(1, firstAvailableHour);
                        int value2 = item.getVal(2, firstAvailableHour);
                        value0 = value0 == 999 ? 0 : value0;
                        value1 = value1 == 999 ? 0 : value1;
                        value2 = value2 == 999 ? 0 : value2;
                        if (value0 != 0 || value1 != 0 || value2 != 0) {
                            Log.v("SummaryActivity", "Break:" + value0 + ";" + value1 + ";" + value2);
                            break;
                        }
                    }

                    Calendar cal = Calendar.getInstance();
                    // The current hour is read before cal is moved to the row's day, so
                    // temperature histogram rows open at the same clock hour on that day.
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    cal.setTimeInMillis(item.cal.getTimeInMillis());

                    if (item.type == SummaryTableItem.Type.HISTOGRAMS) {
                        cal.set(Calendar.HOUR_OF_DAY, hour);
                    } else {
                        cal.set(Calendar.HOUR_OF_DAY, firstAvailableHour);
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("pflotshecmwf://test"));
                    String type = "???";
                    // The first branch is chosen only for rows with hasSuperHD when the
                    // app_package string equals the first package id. It maps the row type to a
                    // type string and returns it with the timestamp as the activity result. Types
                    // not listed keep "???".
                    if (item.hasSuperHD && getString(R.string.app_package).equals("com.ralsaria.pflotsh.superhd_a")) {
                        switch (item.type) {
                            case HUMIDITY:
                                type = "DPT2m";
                                break;
                            case SUNCLOUD:
                                // Bit 4 of model 0's hasData flags takes priority over bit 2; when
                                // neither is set the third type string is used.
                                if ((item.hasData(0) & 4) != 0) {
                                    type = "prec01wrfalps";
                                } else if ((item.hasData(0) & 2) != 0) {
                                    type = "LMCDCsfc100";
                                } else {
                                    type = "sunminutes";
                                }
                                break;
                            case SNOW:
                                type = "snowprec01wrf";
                                break;
                            case GUSTS:
                                type = "GUST10m";
                                break;
                            case HISTOGRAMS:
                                type = "TMP2m";
                                break;

                            case HISTOGRAM_PROB:
                                type = "prec01wrfalps";
                                break;

                            case FOG:
                            case THUNDERSTORM:
                                type = "WIWWsfc2";
                                break;
                        }

                        Intent data = new Intent();
                        data.putExtra("type", type);
                        data.putExtra("timestamp", cal.getTimeInMillis());
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    } else if (getString(R.string.app_package).equals("com.ralsaria.pflotsh.ecmwf_a") || (intent.resolveActivity(getPackageManager()) != null)) {
                        switch (item.type) {
                            case HUMIDITY:
                                type = "DPT2m";
                                break;
                            case SUNCLOUD:
                                if ((item.hasData(0) & 4) != 0) {
                                    type = "TOTPREC3h";
                                } else {
                                    type = "LMCDCsfc100";
                                }
                                break;
                            case SNOW:
                                type = "SNOLsfc";
                                break;
                            case GUSTS:
                                type = "GUST10m3h6heuro";
                                break;
                            case HISTOGRAMS:
                                type = "TMP2m";
                                break;
                            case HISTOGRAM_PROB:
                                type = "TOTPREC3h";
                                break;
                            case FOG:
                            case THUNDERSTORM:
                                type = "LMCDCsfc100";

                                break;
                        }

                        if (!getString(R.string.app_package).equals("com.ralsaria.pflotsh.ecmwf_a") &&
                                (intent.resolveActivity(getPackageManager()) != null)) {
                            String message = "pflotshecmwf://";

                            message = message + type + "/" + getUTCdatetimeAsString(cal) + "/" + latitude + "/" + longitude;
                            Intent intent2 = new Intent(Intent.ACTION_VIEW);
                            intent2.setData(Uri.parse(message));
                            Log.v(TAG, message);
                            startActivity(intent2);
                        } else {
                            Intent data = new Intent();
                            data.putExtra("type", type);
                            data.putExtra("timestamp", cal.getTimeInMillis());
                            setResult(Activity.RESULT_OK, data);
                        }
                        finish();
                    }
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Returning true consumes the long press so that the normal click handler does not
                // fire as well; the toggle only changes what every GraphView draws after the
                // refresh.
                nerdMode = !nerdMode;
                adapter.notifyDataSetChanged();
                return true;
            }
        });

        utils = new SummaryUtils();
        // This activity is passed as the SummaryDelegate, so table data reaches the screen through
        // notifyDataSetChanged.
        utils.prepareSummaryView(latitude, longitude, this);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The info screen opens automatically only on the first launch; the flag is saved before
        // the screen opens.
        final boolean alreadyShown = prefs.getBoolean(INFO_ALREADY_SHOWN_PREFERENCEKEY, false);
        if (!alreadyShown) {
            prefs.edit().putBoolean(INFO_ALREADY_SHOWN_PREFERENCEKEY, true).apply();
            showSummaryInfo();
        }

        // Is Location associated with a name?
        try {
            // A reverse geocode of the coordinates sets the action bar title to the first result's
            // locality. It runs synchronously here, and any exception, including a missing
            // geocoder service, is only logged and leaves the default title.
            Geocoder geoCoder = new Geocoder(this);
            List<Address> addresses = geoCoder.getFromLocation(this.latitude, this.longitude, 1);
            Address address = addresses.isEmpty() ? null : addresses.get(0);
            if (address != null) {
                actionBar.setTitle(address.getLocality());
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while geocoding: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Preference key for the flag that marks the summary info screen as already shown once.
     */
    private static final String INFO_ALREADY_SHOWN_PREFERENCEKEY = "com.ralsaria.pflotsh.superhd.summaryinfoshown";
    private static final String TAG = "SummaryActivity";

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.menu_summary_info) {
            showSummaryInfo();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens StormDetailActivity with the "summaryinfo" extra, both on first launch and from the
     * info menu item.
     */
    public void showSummaryInfo() {
        Intent intent = new Intent(this, StormDetailActivity.class);
        intent.putExtra("com.ralsaria.pflotsh.stormDetailIntent", "summaryinfo");
        startActivity(intent);

    }

    /**
     * Shows or hides the warning banner. When shown, its text, icon and click target are set every
     * time, and a tap opens the storm URI scheme; checkIfInStorm only calls it with true when a
     * handler for that scheme exists.
     */
    void showWarning(boolean show) {
        RelativeLayout warningLayout = findViewById(R.id.warning_layout);
        if (show) {
            warningLayout.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.warning_text)).setText(getString(R.string.storm_warning_text));
            ((ImageView) findViewById(R.id.warning_icon)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.storm_warning));

            warningLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("pflotshstorm://gugus"));
                    startActivity(intent);

                }
            });
        } else {
            warningLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.summary, menu);
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Holds the graph and icon views of one recycled row so that getView avoids findViewById on
     * every bind.
     */
    static class ViewHolder {
        GraphView graphView;
        ImageView imageView;
    }
}
