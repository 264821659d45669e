/*
 * Weather station measurement parsed from JSON via short field names, with getValue turning a
 * numeric id into a display string. Readings are kept as strings; temperatures and wind speeds are
 * parsed and formatted through WeatherHelper, while other values are returned as stored.
 */
package com.ralsaria.pflotsh.library_a;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.Formatter;

@Keep
public class Measurement {

    @SerializedName("n")
    String name;
    double lat;
    double lon;
    @SerializedName("a")
    int altitude;
    @SerializedName("t")
    String time;
    @SerializedName("s")
    String stationID;
    @SerializedName("v")
    @Keep
    MeasurementValues measurementValues;

    /**
     * Any parse failure, or a null measurementValues, is caught and gives ""; unknown ids also
     * give "".
     */
    public String getValue(int id) {
        switch (id) {
            case 0:  // temperature
                try {
                   return WeatherHelper.formatTemperature(Double.parseDouble(measurementValues.temperature),1,false);
                } catch (Exception e) {
                    return "";
                }
            case 1:  // taupunkt
                try {
                    return WeatherHelper.formatTemperature(Double.parseDouble(measurementValues.dewpoint),1,false);
                } catch (Exception e) {
                    return "";
                }
            case 2:  // precipitation
                try {
                    return measurementValues.precipitation1h;
                } catch (Exception e) {
                    return "";
                }
            case 3:  // sunshineDuration
                try {
                    return measurementValues.sunminutes;
                } catch (Exception e) {
                    return "";
                }
            case 4:  // wind in km/h
                try {
                    // Missing or empty wind gives null, not "", so callers can tell it apart from
                    // a failed parse.
                    if (measurementValues.wind == null || measurementValues.wind.equals("")) return null;
                    // The factor 1.852 turns knots into km/h: "10" becomes 18.52 before
                    // formatting.
                    return WeatherHelper.formatWindSpeed(Double.parseDouble(measurementValues.wind)*1.852,false);
                } catch (Exception e) {
                    return "";
                }
            case 5:  // gusts in km/h
                try {
                    if (measurementValues.winddusts == null || measurementValues.winddusts.equals("")) return null;
                    StringBuilder result = new StringBuilder();
                    Formatter formatter = new Formatter(result);
                    // Gusts are formatted here with no decimals: "12" knots gives 22.224, shown as
                    // "22".
                    formatter.format("%.0f",Double.parseDouble(measurementValues.winddusts)*1.852);
                    return result.toString();
                } catch (Exception e) {
                    return "";
                }
            case 6:  // airpressure
                try {
                    return measurementValues.airpressure;
                } catch (Exception e) {
                    return "";
                }
            case 7:  // global radiation
                try {
                    return measurementValues.globalradiation;
                } catch (Exception e) {
                    return "";
                }
            case 8:  // relative humidity
                try {
                    // Concatenating with "" turns humidity into a string, so a null value becomes
                    // "null".
                    return ""+measurementValues.humidity;
                } catch (Exception e) {
                    return "";
                }
            default:
                return "";
        }
    }

    boolean isEvilVH() {
        return this.stationID.startsWith("VH") && lat > 47.75;
    }
}
