package com.ralsaria.pflotsh.library_a;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * An air-pollution station; its "v" value arrives wrapped as {PM10: value}.
 */
@Keep
public class AirPollutionMeasurement {
    double lat;
    double lon;
    @SerializedName("v")
    @Keep
    MeasurementValues measurementValues;

    /**
     * Display string for value 0 (PM10); "" when missing or for other ids.
     */
    public String getValue(int index) {
        if (index != 0) return "";
        try {
            return WeatherHelper.formatMicrograms(Double.parseDouble(measurementValues.PM10));
        } catch (Exception e) {
            return "";
        }
    }
}
