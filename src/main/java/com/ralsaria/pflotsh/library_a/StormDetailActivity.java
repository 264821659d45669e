/*
 * onCreate reads the intent once and picks exactly one show method: first the keyword modes, then
 * Storm JSON, and then the separate flood, station and air-pollution extras. Each show method
 * fills the title and text views. For stations and air pollution it also starts an asynchronous
 * history request. The callback posts to the UI thread and ends in showHistory, which labels each
 * row using the shared timestamp field set in onCreate. The Ok button closes the screen. The
 * subscription mode rewires it and reports the choice through the activity result.
 */
package com.ralsaria.pflotsh.library_a;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * One screen for what the map, the layer list and the location forecast open. The mode comes in
 * the stormDetailIntent extra: "about" (version), "info" (explains the layer in "type"), "aboinfo"
 * (subscription; Subscribe returns RESULT_OK, Create GIF returns 1), "welcome", "summaryinfo", or
 * a Storm as JSON. A flood, station or air-pollution station comes as JSON in its own extra. A
 * station's history is requested from DownloadManager: hourly values, oldest first, ending at the
 * time of the map frame, handed back through onMeasurementValuesReady (stations) and
 * onMeasurementValuesHistoryReady (air pollution).
 */
public class StormDetailActivity extends BaseActivity {

    /**
     * Holds either one of the mode keywords or a whole Storm as JSON.
     */
    static final String EXTRA_MODE = "com.ralsaria.pflotsh.stormDetailIntent";
    static final String EXTRA_FLOOD = "com.ralsaria.pflotsh.floodDetailIntent";
    static final String EXTRA_MEASUREMENT = "com.ralsaria.pflotsh.measurementDetailIntent";
    static final String EXTRA_AIR_POLLUTION = "com.ralsaria.pflotsh.measurementAirPollutionDetailIntent";
    /**
     * Time of the map frame in epoch milliseconds. It anchors both the history request and the
     * hour labels.
     */
    static final String EXTRA_TIMESTAMP = "com.ralsaria.pflotsh.measurementDetailIntentTimeStamp";
    /**
     * Prefix of both history requests. The station and air-pollution paths are appended to it.
     */
    static final String HISTORY_BASE_URL = "https://api.kachelmannwetter.com/v01/";

    TextView titleView;
    TextView textView;
    TextView historyView;
    Button okButton;
    /**
     * Set in onCreate before any show method runs. frameTime and showHistory both read it.
     */
    long timestamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storm_detail);
        // Shows the up arrow, which onSupportNavigateUp answers by closing the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        titleView = findViewById(R.id.detail_title);
        textView = findViewById(R.id.detail_text);
        historyView = findViewById(R.id.detail_history);
        okButton = findViewById(R.id.detail_ok);
        // Default Ok behaviour: close with no result. showSubscription replaces this listener.
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        Gson gson = new Gson();
        String mode = intent.getStringExtra(EXTRA_MODE);
        // Without the extra the current time is used, so the history ends now.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        // The keyword checks come first. Any other non-null mode is parsed as Storm JSON. The
        // flood, station and air-pollution extras are only looked at when the mode is null, so an
        // intent that carries both shows the mode.
        if ("about".equals(mode)) {
            show(getString(R.string.app_name_a), getString(R.string.detail_about,
                    intent.getStringExtra("com.acme.pflotsh.stormDetailVersionIntent")));
        } else if ("info".equals(mode)) {
            showInfo(intent.getStringExtra("type"), intent.getStringExtra("layer"));
        } else if ("aboinfo".equals(mode)) {
            showSubscription(intent);
        } else if ("welcome".equals(mode)) {
            show(getString(R.string.detail_welcome_title), getString(R.string.detail_welcome) + "\n\n" + priceText(intent));
        } else if ("summaryinfo".equals(mode)) {
            show(getString(R.string.LocationForecast), getString(R.string.detail_summaryinfo));
        } else if (mode != null) {
            showStorm(gson.fromJson(mode, Storm.class));
        } else if (intent.hasExtra(EXTRA_FLOOD)) {
            showFlood(gson.fromJson(intent.getStringExtra(EXTRA_FLOOD), Flood.class));
        } else if (intent.hasExtra(EXTRA_MEASUREMENT)) {
            showMeasurement(gson.fromJson(intent.getStringExtra(EXTRA_MEASUREMENT), Measurement.class));
        } else if (intent.hasExtra(EXTRA_AIR_POLLUTION)) {
            showAirPollution(gson.fromJson(intent.getStringExtra(EXTRA_AIR_POLLUTION), AirPollutionMeasurement.class));
        }
    }

    private void show(String title, String text) {
        titleView.setText(title);
        textView.setText(text);
    }

    /**
     * The explanation is the string "info_" + type; the layer code is added while the
     * "@showlayerinfo" flag is set.
     */
    private void showInfo(String type, String layer) {
        // getIdentifier returns 0 when no such string exists. Type "radar" looks up "info_radar"
        // and falls back to detail_info_none if it is absent.
        int id = getResources().getIdentifier("info_" + type, "string", getPackageName());
        String text = getString(id != 0 ? id : R.string.detail_info_none);
        // When this preference is true, the raw type code is appended below the text.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("com.ralsaria.library.layerinfo.preferencekey", false)) {
            text += "\n\n" + type;
        }
        // The layer name becomes the title when given; otherwise the generic layer-info title is
        // used.
        show(layer != null ? layer : getString(R.string.layer_info), text);
    }

    private String priceText(Intent intent) {
        String price = intent.getStringExtra("com.acme.pflotsh.stormDetailPriceExtra");
        // A missing or empty price shows the unknown-price text instead of formatting an empty
        // price.
        if (price == null || price.equals("")) return getString(R.string.detail_price_unknown);
        return getString(R.string.detail_price, price);
    }

    private void showSubscription(Intent intent) {
        String text = priceText(intent) + "\n\n" + getString(intent.getBooleanExtra("com.acme.pflotsh.stormLicensedExtra", false)
                ? R.string.detail_licensed : R.string.detail_not_licensed);
        // The trial-over notice is put before the price and licence lines.
        if (intent.getBooleanExtra("com.acme.pflotsh.showAlertExtra", false)) {
            text = getString(R.string.detail_trial_over) + "\n\n" + text;
        }
        show(getString(R.string.Subscription), text);
        // Subscribe returns RESULT_OK. Cancel sets no result, so the caller sees RESULT_CANCELED
        // and can tell it apart from the GIF choice (1).
        okButton.setText(R.string.detail_subscribe);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        // The GIF and Cancel buttons are only made visible in this mode.
        Button gifButton = findViewById(R.id.detail_gif);
        gifButton.setVisibility(View.VISIBLE);
        gifButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(1);
                finish();
            }
        });
        Button cancelButton = findViewById(R.id.detail_cancel);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showStorm(Storm storm) {
        String text = getString(R.string.detail_intensity, storm.intensity)
                + "\n" + getString(R.string.detail_position, storm.lat, storm.lon)
                + "\n" + getString(R.string.detail_forecast_position, storm.forecast_lat, storm.forecast_lon);
        // The rotation line is shown only when at least one level is present, with "-" for the
        // missing side.
        if (storm.rotation_level_pos != null || storm.rotation_level_neg != null) {
            text += "\n" + getString(R.string.detail_rotation,
                    storm.rotation_level_pos != null ? storm.rotation_level_pos : "-",
                    storm.rotation_level_neg != null ? storm.rotation_level_neg : "-");
        }
        show(getString(R.string.detail_storm_title), text);
    }

    private void showFlood(Flood flood) {
        // The bounds start at inverted extremes so the first corner sets all four. Corners (47,8)
        // and (48,9) give south 47, north 48, west 8 and east 9. With no corners the extremes stay
        // as they are.
        double north = -90, south = 90, east = -180, west = 180;
        for (FloodPolygon p : flood.polygon) {
            north = Math.max(north, p.lat);
            south = Math.min(south, p.lat);
            east = Math.max(east, p.lon);
            west = Math.min(west, p.lon);
        }
        show(getString(R.string.detail_flood_title), getString(R.string.detail_warning_level, flood.warning_level)
                + "\n" + getString(R.string.detail_area, south, north, west, east));
    }

    private void showMeasurement(Measurement measurement) {
        // Labels are indexed like Measurement.getValue, so label i names value i.
        String[] labels = getResources().getStringArray(R.array.measurement_entries);
        StringBuilder text = new StringBuilder(getString(R.string.detail_station, measurement.stationID, measurement.altitude, measurement.time));
        for (int i = 0; i < labels.length; i++) {
            // Null or empty values get no line.
            String value = measurement.getValue(i);
            if (value != null && !value.equals("")) text.append("\n").append(labels[i]).append(": ").append(value);
        }
        show(measurement.name, text.toString());
        // Stays shown until onMeasurementValuesReady replaces it.
        historyView.setText(R.string.detail_history_loading);
        // The path is station id, "history", and the frame time formatted by
        // DataListener.formatPath.
        DownloadManager.getInstance().requestMeasurementsHistory(this,
                HISTORY_BASE_URL + "station/" + measurement.stationID + "/history/" + DataListener.formatPath(frameTime(), 0));
    }

    private void showAirPollution(AirPollutionMeasurement airPollution) {
        show(getString(R.string.detail_airpollution_title), airPollution.getValue(0)
                + "\n" + getString(R.string.detail_position, airPollution.lat, airPollution.lon));
        historyView.setText(R.string.detail_history_loading);
        // PM10 history at the station's coordinates, appended in Java's default double text form.
        DownloadManager.getInstance().requestAirPollutionHistory(this, HISTORY_BASE_URL + "layer/AIRPOL/PM10/history/"
                + DataListener.formatPath(frameTime(), 0) + "/" + airPollution.lat + "/" + airPollution.lon);
    }

    /**
     * A new calendar in the default time zone, set to the frame time.
     */
    private GregorianCalendar frameTime() {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(timestamp);
        return calendar;
    }

    /**
     * Station history: temperature, precipitation and wind per hour.
     */
    public void onMeasurementValuesReady(final MeasurementValues[] values) {
        // runOnUiThread runs at once on the main thread and posts otherwise, so the views are only
        // touched there.
        runOnUiThread(new Runnable() {
            public void run() {
                // Columns 0, 2 and 4 of measurement_entries. The empty Measurement only serves as
                // a formatter and gets each row's values in turn.
                showHistory(values, new int[]{0, 2, 4}, new Measurement());
            }
        });
    }

    /**
     * Air-pollution history: PM10 per hour.
     */
    public void onMeasurementValuesHistoryReady(final MeasurementValues[] values) {
        runOnUiThread(new Runnable() {
            public void run() {
                // A null station selects the air-pollution branch. Column 0 is PM10.
                showHistory(values, new int[]{0}, null);
            }
        });
    }

    /**
     * One line per value, newest last, labelled with its hour counted back from the frame time.
     * A station's values are formatted through Measurement.getValue, PM10 through
     * AirPollutionMeasurement.getValue.
     */
    private void showHistory(MeasurementValues[] values, int[] columns, Measurement station) {
        // A null or empty answer shows the no-history text instead of a bare heading.
        if (values == null || values.length == 0) {
            historyView.setText(R.string.detail_no_history);
            return;
        }
        String[] labels = getResources().getStringArray(R.array.measurement_entries);
        SimpleDateFormat format = new SimpleDateFormat("dd.MM. HH:mm", Locale.getDefault());
        StringBuilder text = new StringBuilder(getString(R.string.detail_history));
        for (int i = 0; i < values.length; i++) {
            // The last value gets the frame time and each earlier one is an hour before it. With 3
            // values the labels are frame-2h, frame-1h and frame. HOUR_IN_MILLIS is a long, so the
            // product does not overflow int.
            text.append("\n").append(format.format(timestamp - (values.length - 1 - i) * DateUtils.HOUR_IN_MILLIS));
            for (int column : columns) {
                String value;
                if (station != null) {
                    // The same station object is reused, and its measurementValues are overwritten
                    // for each row.
                    station.measurementValues = values[i];
                    value = station.getValue(column);
                    // The station label comes first, and "-" stands for a null value.
                    value = labels[column] + " " + (value != null ? value : "-");
                } else {
                    // No label is added here, and getValue gives "" for any column other than 0 or
                    // for a missing value.
                    AirPollutionMeasurement airPollution = new AirPollutionMeasurement();
                    airPollution.measurementValues = values[i];
                    value = airPollution.getValue(column);
                }
                text.append("   ").append(value);
            }
        }
        // The view is set once, after all rows are built.
        historyView.setText(text.toString());
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
