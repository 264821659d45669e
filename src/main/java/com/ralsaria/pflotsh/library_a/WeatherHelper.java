/*
 * Turns raw weather values, map pixel colours and the map view held in a DataListener into display
 * text, layer choices and request URLs for a weather map. selectLayer is the main path. From the
 * view bounds and imageType it sets the centre, zoom, product, subtype and tile grid. Then it
 * either clears forecastMetadata and calls d.requestMetadata, or calls d.buildImageUrls and
 * refreshes the storm, flood, lightning, symbol and PM10 layers. The static fields are shared
 * state, so call order matters: the formatters read metricUnits and speedUnit, the layer code
 * reads rootMenu, which is set by the first menuItems call, and hoursIntoFuture and getHourStep
 * give fallbacks while forecastMetadata is null. The colour lookups map a pixel RGB to a radar
 * index and rain rate, a significance key, a snowfall range or a doppler speed label.
 */
package com.ralsaria.pflotsh.library_a;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.Calendar;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members, so every caller shares one set of unit settings, menu root, metadata
 * and last-request keys; a change made for one view is seen by every later call.
 */
public class WeatherHelper {
    public static boolean visibleSatelliteByDay = true;
    /**
     * Tag for most Log calls here; rgbToColorIndex logs under its own literal tag instead, and
     * selectLayer's error path writes the same text as a literal.
     */
    public static String logTag = "PflotshMeta";
    /**
     * Chooses the unit in formatWindSpeed: 0 gives km/h, 1 m/s, 2 knots, 3 Beaufort and 4 mph; any
     * other value logs an error and yields "???" instead of a number.
     */
    public static int speedUnit = 0;
    /**
     * Added to a frame index to find that frame's metadata entry, and subtracted from the metadata
     * length in getHourStep; with 50 entries and offset 2, frames 0 to 47 map to entries 2 to 49.
     */
    public static int metadataOffset = 0;
    /**
     * Each entry holds "t" and "i" in seconds, and the entry for a frame sits at frameIndex +
     * metadataOffset. It is set to null whenever a new metadata load starts.
     */
    public static JSONArray forecastMetadata;

    /**
     * Returns "-" when all three values are equal. Otherwise, checked in order: red of 125, 65 or
     * 20 gives the lowest range. green of 255, or red 255 with green 180 and blue not 255, gives
     * the second. blue of 0 with red 255 or 155 gives the third. blue of 255 gives the top range.
     * Anything else returns "". Both unit branches apply the same tests.
     */
    public static String formatSnowfallRange(int red, int green, int blue) {
        if (red != green || red != blue) {

            // metricUnits picks only the wording of the labels; the colour tests in both branches
            // match, so the same pixel lands in the same range position in centimetres and in
            // inches.
            if (metricUnits) {
                // centimetres
                if (red == 125 || red == 65 || red == 20) return "0 - 1 cm";

                // Example: (255, 180, 0) fails this test because red is 255, green 180 and blue
                // not 255, so it gets the second range. (155, 100, 0) passes it, and the next test
                // fails because blue is 0 and red is 155, which gives the third range.
                if ((green != 255) && (red != 255 || (green != 180) || (blue == 255))) {
                    if ((blue != 0) || (red != 255 && red != 155)) {
                        // A colour that passes both outer tests without blue 255, such as (0, 0,
                        // 200), falls through every return and reaches the empty result after the
                        // branches.
                        if (blue == 255) return "> 4 cm";
                    } else return "2 - 4 cm";
                } else return "1 - 2 cm";
            } else {
                // inches
                if (red == 125 || red == 65 || red == 20) return "0 - 0.4 in";

                if ((green != 255) && (red != 255 || (green != 180) || (blue == 255))) {
                    if ((blue != 0) || (red != 255 && red != 155)) {
                        if (blue == 255) return "> 1.6 in";
                    } else return "0.8 - 1.6 in";
                } else return "0.4 - 0.8 in";
            }
            return "";
        } else return "-";
    }

    /**
     * Input is Celsius; when metricUnits is false it is converted with F = C * 1.8 + 32, so 20 °C
     * shows as 68 with decimals 0. decimals is spliced into the pattern, so 1 gives "%.01f", which
     * prints one decimal place; a negative value makes the pattern malformed and Formatter throws.
     */
    public static String formatTemperature(double degCels, int decimals, boolean withUnit) {
        StringBuilder sb = new StringBuilder();
        // A fixed English locale keeps the decimal separator a point whatever the device locale,
        // so "21.5" never turns into "21,5" here.
        Formatter fmt = new Formatter(sb, new Locale("en", "EN"));

        if (metricUnits) {
            if (withUnit) fmt.format("%.0" + decimals + "f℃", degCels);
            else fmt.format("%.0" + decimals + "f", degCels);
        } else {
            if (withUnit) fmt.format("%.0" + decimals + "f℉", degCels * 1.8 + 32.0);
            else fmt.format("%.0" + decimals + "f", degCels * 1.8 + 32.0);
        }
        return sb.toString();
    }

    /**
     * Input is always km/h and speedUnit picks the output. Every numeric unit is rounded to a
     * whole number by %.0f, so 10 km/h shows as "3 m/s" because 2.78 rounds up. The Beaufort
     * branch returns at once and never uses the formatter.
     */
    public static String formatWindSpeed(double windKmh, boolean withUnit) {
        StringBuilder sb = new StringBuilder();
        Formatter fmt = new Formatter(sb);

        if (speedUnit == 0) {
            if (withUnit) fmt.format("%.0f km/h", windKmh);
            else fmt.format("%.0f", windKmh);
        } else if (speedUnit == 1) {
            // 1 m/s equals 3.6 km/h, so 36 km/h shows as 10 m/s.
            if (withUnit) fmt.format("%.0f m/s", windKmh / 3.6);
            else fmt.format("%.0f", windKmh / 3.6);
        } else if (speedUnit == 2) {
            // Converts at 0.539957 knots per km/h, so 100 km/h shows as "54 kts".
            if (withUnit) fmt.format("%.0f kts", windKmh * 0.539957);
            else fmt.format("%.0f", windKmh * 0.539957);
        } else if (speedUnit == 3) {
            if (withUnit) {
                // The Beaufort steps are upper bounds that include the edge, checked from the
                // bottom: 5 km/h gives 1, 5.1 gives 2, and anything above 117 gives 12. Zero and
                // negative speeds give 0.
                if (windKmh <= 1) return "0 Bft";
                else if (windKmh <= 5) return "1 Bft";
                else if (windKmh <= 11) return "2 Bft";
                else if (windKmh <= 19) return "3 Bft";
                else if (windKmh <= 28) return "4 Bft";
                else if (windKmh <= 38) return "5 Bft";
                else if (windKmh <= 49) return "6 Bft";
                else if (windKmh <= 61) return "7 Bft";
                else if (windKmh <= 74) return "8 Bft";
                else if (windKmh <= 88) return "9 Bft";
                else if (windKmh <= 102) return "10 Bft";
                else if (windKmh <= 117) return "11 Bft";
                else return "12 Bft";
            } else {
                // Same thresholds as the labelled ladder above, without the suffix; the two
                // ladders must be changed together or the number and the labelled text will
                // disagree.
                if (windKmh <= 1) return "0";
                else if (windKmh <= 5) return "1";
                else if (windKmh <= 11) return "2";
                else if (windKmh <= 19) return "3";
                else if (windKmh <= 28) return "4";
                else if (windKmh <= 38) return "5";
                else if (windKmh <= 49) return "6";
                else if (windKmh <= 61) return "7";
                else if (windKmh <= 74) return "8";
                else if (windKmh <= 88) return "9";
                else if (windKmh <= 102) return "10";
                else if (windKmh <= 117) return "11";
                else return "12";
            }
        } else if (speedUnit == 4) {
            // Converts at 0.621371 miles per kilometre, so 50 km/h shows as "31 mph".
            if (withUnit) fmt.format("%.0f mph", windKmh * 0.621371);
            else fmt.format("%.0f", windKmh * 0.621371);
        } else {
            // An unknown unit is logged and answered with a placeholder rather than an exception,
            // so a bad setting shows up on screen instead of stopping the caller.
            Log.e(logTag, "****** invalid speed type " + speedUnit);
            return "???";
        }
        return sb.toString();
    }

    /**
     * Sets d.tForecast and d.baseTime from the metadata entry at frameIndex + metadataOffset
     * and returns the whole hours between them, truncated. "t" and "i" hold seconds, so a
     * difference of 27000 s gives 7. Any failure, including missing metadata or an index out of
     * range, returns 0 and may leave tForecast already updated.
     */
    public static long hoursIntoFuture(DataListener d) {
        try {
            // The cast assumes every element is a JSONObject; any other element type throws
            // ClassCastException, and that ends in the catch like the other failures.
            JSONObject entry = (JSONObject) forecastMetadata.get(d.frameIndex + metadataOffset);
            d.tForecast.setTimeInMillis(1000 * entry.getLong("t"));
            d.baseTime.setTimeInMillis(1000 * entry.getLong("i"));
            // Integer division truncates toward zero: 90 minutes gives 1, and a forecast 90
            // minutes before the base time gives -1.
            return (d.tForecast.getTimeInMillis() - d.baseTime.getTimeInMillis()) / DateUtils.HOUR_IN_MILLIS;
        } catch (Exception ex) {
            Log.v(logTag, "Exception while parsing 24 hrs future - metadata");
            return 0;
        }
    }

    /**
     * Approximates sunrise when rising is true, or sunset when it is false, for the UTC calendar
     * day of inputDay at lat and lon in degrees. It returns an hour in UTC, or 24 when the
     * hour-angle cosine falls outside -1..1 and the sun does not cross the horizon that day.
     */
    public static double computeSunTime(Calendar inputDay, double lat, double lon, boolean rising) {
        // The year, month and day are read in UTC, so the device time zone cannot move the result
        // to a neighbouring day.
        Calendar utcDay = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utcDay.setTimeInMillis(inputDay.getTimeInMillis());
        double N1, N2, N3, lonHour, t, M, L, Lrad, RA, sinDec, cosDec, latRad, cosH, H, T;
        double year = utcDay.get(Calendar.YEAR);
        double month = utcDay.get(Calendar.MONTH) + 1;
        double day = utcDay.get(Calendar.DAY_OF_MONTH);
        // N1 - N2 * N3 + day - 30 in the formula below is the day of the year, and N3 removes one
        // day less when the year is divisible by 4. Example: month 3, day 1 in a year where year
        // mod 4 is 3 gives N1 = floor(825 / 9) = 91, N2 = 1 and N3 = 2, so 91 - 2 + 1 - 30 = 60;
        // when year mod 4 is 0, N3 is 1 and the result is 61.
        N1 = Math.floor(275.0 * month / 9.0);
        N2 = Math.floor((month + 9.0) / 12.0);
        N3 = Math.floor((year - Math.floor(year / 4.0) * 4.0 + 2.0) / 3.0) + 1.0;

        // Longitude turned into hours at 15 degrees per hour; it moves the rough event time below,
        // and at the end it turns local mean time into UTC.
        lonHour = lon / 15.0;
        // t = local approx. time of rising/setting (day of year based)
        t = N1 - N2 * N3 + day - 30.0 + ((rising ? 6.0 : 18.0) - lonHour) / 24.0;

        // L adds two sine corrections and a fixed offset to M in degrees, and the loops below wrap
        // it into 0..360 so that the quadrant step can use floor(L / 90).
        M = 0.9856 * t - 3.289; // M = the Sun's mean anomaly
        L = M + Math.sin(M * Math.PI / 180.0) * 1.916 + Math.sin(M * 2.0 * Math.PI / 180.0) * 0.02 + 282.634;
        while (L > 360) L -= 360;
        while (L < 0) L += 360;
        // Math.sin and Math.tan need radians, but L itself stays in degrees for the quadrant
        // correction of RA below.
        Lrad = L * Math.PI / 180.0;
        // compute RA
        RA = Math.atan(Math.tan(Lrad) * 0.91764) * 180.0 / Math.PI;
        while (RA > 360) RA -= 360;
        while (RA < 0) RA += 360;
        // RA in the same quadrant as L, in hours
        RA = (RA + (Math.floor(L / 90.0) * 90.0 - Math.floor(RA / 90.0) * 90.0)) / 15.0;

        sinDec = Math.sin(Lrad) * 0.39782; // declination of the sun
        // Recovers the cosine of the declination from its sine; asin returns an angle within plus
        // or minus 90 degrees, so this value is never negative.
        cosDec = Math.cos(Math.asin(sinDec));
        latRad = lat * Math.PI / 180.0;
        // Near the poles cos(latRad) comes close to zero, so cosH grows very large in magnitude
        // and one of the two checks below returns 24.
        cosH = (Math.cos(1.5853406790505409) - sinDec * Math.sin(latRad)) / (cosDec * Math.cos(latRad)); // hour angle of sun
        // polar day or night
        if (cosH > 1)
            return 24;
        else if (cosH < -1)
            return 24;

        // For rising the hour angle is taken from the other side, 360 minus the acos angle;
        // dividing by 15 below turns the degrees into hours.
        if (rising)
            H = 360 - (Math.acos(cosH) * 180.0 / Math.PI);
        else
            H = Math.acos(cosH) * 180.0 / Math.PI;
        // local mean time of rising/setting
        T = H / 15.0 + RA - t * 0.06571 - 6.622;
        // T is brought into 0..24 before the longitude shift, but the shift is not wrapped again.
        // With lon 15 the result can be as low as -1, and with lon -120 it can be as high as 32.
        while (T > 24) {
            T -= 24;
        }
        while (T < 0) {
            T += 24;
        }
        return T - lonHour; // UTC hour
    }

    /**
     * Returns how many frames to offer for a layer code: fixed counts for the listed codes,
     * otherwise the metadata entries after metadataOffset, and 80 while no metadata is loaded.
     * selectedImageType must not be null because equals is called on it.
     */
    public static int getHourStep(String selectedImageType) {
        if (selectedImageType.equals("SIGWAVEHGT") || selectedImageType.equals("AOTtotal") || selectedImageType.equals("TMAX2m") || selectedImageType.equals("TMIN2m"))
            return 40;
        if (selectedImageType.equals("PROBT")) return 26; else if (selectedImageType.equals("PROBTD") || selectedImageType.equals("PROBTS") || selectedImageType.equals("PROBTC")) return 15;
        else if (selectedImageType.equals("ENSEMBLE_TRACK")) return 1;

        // With 50 entries and offset 2 this gives 48; it reaches zero or below when metadataOffset
        // is as large as the array length.
        if (forecastMetadata != null) return forecastMetadata.length() - metadataOffset;

        return 80;
    }

    /**
     * Squared Euclidean distance in RGB space with no square root, so callers compare it with
     * squared thresholds; (0, 0, 0) against (3, 4, 0) gives 25.
     */
    public static int colorDistanceSquared(int r1, int g1, int b1, int r2, int g2, int b2) {
        int rd = r2 - r1, gd = g2 - g1, bd = b2 - b1;
        return rd * rd + gd * gd + bd * bd;
    }

    /**
     * Returns the key of the nearest of fifteen reference colours, or "---" when none is within
     * squared distance 75, which is about 8.7 units. A later reference replaces the current choice
     * only when it is strictly closer, so on a tie the one listed first wins. Example: (250, 245,
     * 50) is at 9 + 4 + 1 = 14 from the first reference and yields "significant45".
     */
    public static String getSignificanceForRgb(int red, int green, int blue) {
        // minDistance starts as the acceptance threshold and then shrinks to the best distance
        // found so far, so every later reference must beat both at once.
        int distance, minDistance = 75;
        String significance = "---";
        if ((distance = colorDistanceSquared(red, green, blue, 253, 247, 51)) < minDistance) {
            minDistance = distance;
            significance = "significant45";
        }
        if ((distance = colorDistanceSquared(red, green, blue, 193, 188, 42)) < minDistance) {
            minDistance = distance;
            significance = "significant48";
        }
        if ((distance = colorDistanceSquared(red, green, blue, 67, 255, 67)) < minDistance) {
            minDistance = distance;
            significance = "significant61";
        }
        if ((distance = colorDistanceSquared(red, green, blue, 51, 193, 52)) < minDistance) {
            minDistance = distance;
            significance = "significant63";
        }
        if ((distance = colorDistanceSquared(red, green, blue, 0, 130, 0)) < minDistance) {
            minDistance = distance;
            significance = "significant65";
        }
        if ((distance = colorDistanceSquared(red, green, blue, 140, 140, 140)) < minDistance) {
            minDistance = distance;
            significance = "significant17";
        }
        if ((distance = colorDistanceSquared(red, green, blue, 252, 95, 255)) < minDistance) {
            minDistance = distance;
            significance = "significant95";
        }
        if ((distance = colorDistanceSquared(red, green, blue, 186, 26, 188)) < minDistance) {
            minDistance = distance;
            significance = "significant97";
        }
        if ((distance = colorDistanceSquared(red, green, blue, 255, 192, 137)) < minDistance) {
            minDistance = distance;
            significance = "significant68";
        }
        if ((distance = colorDistanceSquared(red, green, blue, 254, 151, 58)) < minDistance) {
            minDistance = distance;
            significance = "significant69";
        }
        if ((distance = colorDistanceSquared(red, green, blue, 72, 240, 255)) < minDistance) {
            minDistance = distance;
            significance = "significant71";
        }
        if ((distance = colorDistanceSquared(red, green, blue, 70, 140, 255)) < minDistance) {
            minDistance = distance;
            significance = "significant73";
        }
        if ((distance = colorDistanceSquared(red, green, blue, 54, 104, 189)) < minDistance) {
            minDistance = distance;
            significance = "significant75";
        }
        if ((distance = colorDistanceSquared(red, green, blue, 255, 67, 67)) < minDistance) {
            minDistance = distance;
            significance = "significant66";
        }
        if ((distance = colorDistanceSquared(red, green, blue, 200, 0, 0)) < minDistance) {
            minDistance = distance;
            significance = "significant67";
        }
        return significance;
    }

    /**
     * The position in this array is the colour index that indexToRainRate turns into a rate. It
     * has 71 entries, indices 0..70, matching the loop bound in rgbToColorIndex.
     */
    static String radarColorNames[] = {"0,0,0", "130,130,130", "145,145,145", "175,175,175", "190,190,190",
            "205,205,205", "220,220,220", "140,230,225", "70,238,230", "0,246,236",
            "0,226,238", "0,206,240", "1,190,242", "1,175,244", "1,160,246", "1,140,246", // 0-15
            "1,120,246", "1,80,246", "0,40,246", "0,0,246", "0,255,0", "0,247,0", "0,239,0", // 16-22
            "0,231,0", "0,223,0", "0,215,0", "0,207,0", "0,199,0", "0,191,0", "0,183,0", "0,175,0",
            "0,167,0", "0,159,0", "0,151,0", "0,143,0", // 23-34
            "255,255,0", "249,240,0", "243,225,0", "237,210,0", "231,195,0", "231,180,0", "237,164,0",
            "243,148,0", "249,132,0", "255,116,0", "255,100,0", "255,80,0", "255,60,0", "255,40,0",
            "255,20,0", "255,0,0", "245,0,0", "235,0,0", // 35-52
            "225,0,0", "215,0,0", "205,0,0", "194,0,0", "183,0,0", "171,0,0", "158,0,0", "255,200,255",
            "244,180,244", "232,160,232", "221,140,221", "209,120,209", "198,100,198", "186,80,186",
            "175,60,175", "163,40,163", "152,20,152", "140,0,140"};

    /**
     * 67 entries, indices 0..66, matching the second loop bound in rgbToColorIndex.
     */
    static String radarColorNamesAlt[] = {"0,0,0", "130,130,130", "145,145,145", "175,175,175", "190,190,190",
            "205,205,205", "220,220,220", "140,230,225", "70,238,230", "0,246,236",
            "0,226,238", "0,206,240", "1,190,242", "1,175,244", "1,160,246", "1,120,246", // 0-15
            "1,80,246", "0,40,246", "0,0,246", "0,255,0", "0,246,0", "0,237,0", "0,228,0", // 16-22
            "0,218,0", "0,209,0", "0,200,0", "0,192,0", "0,184,0", "0,176,0", "0,168,0", "0,160,0",
            "0,152,0", "0,144,0", // 23-32
            "255,255,0", "249,239,0", "243,224,0", "237,208,0", "231,192,0", "237,180,0", "243,168,0",
            "249,156,0", "255,144,0", "255,108,0", "255,72,0", "255,36,0", "255,0,0", "245,0,0",
            "235,0,0", "224,0,0", "214,0,0", // 33-49
            "201,0,0", "187,0,0", "174,0,0", "160,0,0", "255,200", "244,180", "232,160", "221,140",
            "209,120", "198,100", "186,80,186", "175,60,175", "x,x,x", "x,x,x", "x,x,x", "x,x,x",
            "x,x,x"};

    /**
     * Finds a colour index by exact text match: the main table first, then the alternate table,
     * then single extra colours. A colour found in both tables gets its main-table position. For
     * example "0,0,246" is at 19 in the main table and at 18 in the alternate one, so the result
     * is 19.
     */
    public static int rgbToColorIndex(int red, int green, int blue) {
        // Matching uses the "r,g,b" text form with no spaces, so every table entry must be written
        // in exactly that shape to be found.
        String val = red + "," + green + "," + blue;
        // This grey shares index 0 with black, which sits at position 0 of both tables.
        if (val.equals("110,110,110")) return 0;
        for (int i = 0; i <= 70; i++) if (val.equals(radarColorNames[i])) return i;

        // Reached only for colours absent from the main table; positions here follow the alternate
        // layout, so a colour found only here yields its alternate position and indexToRainRate
        // reads that number on the same scale as the main table.
        for (int i = 0; i <= 66; i++) if (val.equals(radarColorNamesAlt[i])) return i;

        // Extra colours mapped straight to chosen indices; two different purples both give 46.
        if (val.equals("160,160,160")) return 3;
        if (val.equals("160,243,238")) return 9;
        if (val.equals("145,238,144")) return 21;
        if (val.equals("32,196,196")) return 28;
        if (val.equals("91,90,254")) return 38;
        if (val.equals("128,15,127")) return 46;
        if (val.equals("129,0,129")) return 46;
        if (val.equals("255,253,56")) return 53;
        if (val.equals("252,13,27")) return 55;

        // Darker greys are spread over the low indices 0 to 6, and a muted cyan ramp covers 7 to
        // 10.
        if (val.equals("90,90,90")) return 0;
        if (val.equals("95,95,95")) return 2;
        if (val.equals("98,98,98")) return 4;
        if (val.equals("101,101,101")) return 6;
        if (val.equals("80,125,128")) return 7;
        if (val.equals("58,151,158")) return 8;
        if (val.equals("41,172,182")) return 9;
        if (val.equals("20,199,212")) return 10;

        // Two greys get the distinct negative markers -1000 and -999; indexToRainRate turns any
        // negative index into -1.0, so for rates they act like an unknown colour.
        if (val.equals("96,96,96")) return -1000;
        if (val.equals("170,170,170")) return -999;

        // Unknown colours are logged and return -1, which indexToRainRate also maps to -1.0.
        Log.v("pflotshstorm", "*** color value " + val + " not found");
        return -1;
    }

    /**
     * Maps a colour index to a rate using one table per product. Each bound is exclusive, so for
     * RADARCH index 35 gives 4.6. The maxDBZ subtype uses the second table unless product already
     * matched the first. An unknown product gives -1, and product must not be null.
     */
    public static double indexToRainRate(String product, String subType, int ind) {
        // Any negative index, including -1, -999 and -1000 from rgbToColorIndex, returns -1.0 here
        // before product is read.
        if (ind < 0) return -1.0;
        if (product.equals("RADARCH") || product.equals("RADARCH_FX") || product.equals("RADARPL") || product.equals("RADARNL")) {
            if (ind < 6) return 0.0;
            else if (ind < 13) return 0.1;
            else if (ind < 16) return 0.2;
            else if (ind < 19) return 0.3;
            else if (ind < 22) return 0.4;
            else if (ind < 23) return 0.6;
            else if (ind < 24) return 0.7;
            else if (ind < 25) return 0.9;
            else if (ind < 26) return 1.;
            else if (ind < 27) return 1.2;
            else if (ind < 28) return 1.4;
            else if (ind < 29) return 1.6;
            else if (ind < 30) return 1.8;
            else if (ind < 31) return 2.2;
            else if (ind < 32) return 2.5;
            else if (ind < 33) return 2.9;
            else if (ind < 34) return 3.4;
            else if (ind < 35) return 4.0;
            else if (ind < 36) return 4.6;
            else if (ind < 37) return 5.4;
            else if (ind < 38) return 6.3;
            else if (ind < 39) return 7.3;
            else if (ind < 40) return 8.6;
            else if (ind < 41) return 10.0;
            else if (ind < 42) return 11.6;
            else if (ind < 43) return 13.6;
            else if (ind < 44) return 15.8;
            else if (ind < 45) return 18.4;
            else if (ind < 46) return 21.5;
            else if (ind < 47) return 25.1;
            else if (ind < 48) return 29.2;
            else if (ind < 49) return 34.;
            else if (ind < 50) return 39.7;
            else if (ind < 51) return 46.3;
            else if (ind < 52) return 53.9;
            else if (ind < 53) return 62.9;
            else if (ind < 54) return 73.3;
            else if (ind < 55) return 85.4;
            else if (ind < 56) return 99.6;
            else if (ind < 57) return 116.1;
            else if (ind < 58) return 135.3;
            else if (ind < 59) return 157.8;
            else if (ind < 60) return 183.9;
            else if (ind < 61) return 214.4;
            else if (ind < 62) return 249.9;
            else if (ind < 63) return 291.3;
            else if (ind < 64) return 339.6;
            else if (ind < 65) return 395.9;
            else return 461.5;
        } else if (product.equals("RADAR") ||
                product.equals("RADARFXFCS") ||
                product.equals("RADARPX250_COMP") ||
                (subType != null && subType.equals("maxDBZ")) ||
                product.equals("RADAR_EU_MERGED") ||
                product.equals("RADAR_ITALY")) {
            // This table stays at zero longer than the first one: index 9 is the first to give 0.1
            // here, while the first table already gives 0.1 from index 6.
            if (ind < 9) return 0.0;
            else if (ind < 14) return 0.1;
            else if (ind < 17) return 0.2;
            else if (ind < 19) return 0.3;
            else if (ind < 21) return 0.4;
            else if (ind < 22) return 0.5;
            else if (ind < 23) return 0.6;
            else if (ind < 24) return 0.7;
            else if (ind < 25) return 0.8;
            else if (ind < 26) return 1.;
            else if (ind < 27) return 1.2;
            else if (ind < 28) return 1.4;
            else if (ind < 29) return 1.6;
            else if (ind < 30) return 1.9;
            else if (ind < 31) return 2.3;
            else if (ind < 32) return 2.7;
            else if (ind < 33) return 3.1;
            else if (ind < 34) return 3.7;
            else if (ind < 35) return 4.4;
            else if (ind < 36) return 5.1;
            else if (ind < 37) return 6.1;
            else if (ind < 38) return 7.5;
            else if (ind < 39) return 8.6;
            else if (ind < 40) return 10.0;
            else if (ind < 41) return 11.5;
            else if (ind < 42) return 13.3;
            else if (ind < 43) return 15.4;
            else if (ind < 44) return 17.8;
            else if (ind < 45) return 20.5;
            else if (ind < 46) return 23.7;
            else if (ind < 47) return 26.8;
            else if (ind < 48) return 30.3;
            else if (ind < 49) return 34.4;
            else if (ind < 50) return 38.6;
            else if (ind < 51) return 43.5;
            else if (ind < 52) return 49.1;
            else if (ind < 53) return 55.5;
            else if (ind < 54) return 62.6;
            else if (ind < 55) return 70.7;
            else if (ind < 56) return 79.8;
            else if (ind < 57) return 90.0;
            else if (ind < 58) return 101.7;
            else if (ind < 59) return 114.7;
            else if (ind < 60) return 129.5;
            else if (ind < 61) return 146.2;
            else if (ind < 62) return 165.1;
            else if (ind < 63) return 186.3;
            else if (ind < 64) return 210.3;
            else if (ind < 65) return 237.4;
            else if (ind < 66) return 268.0;
            else if (ind < 67) return 302.5;
            else if (ind < 68) return 341.5;
            else if (ind < 69) return 385.5;
            else if (ind < 70) return 435.2;
            else return 491.3;
        } else if (product.equals("RADARAT_PRO_005") || product.equals("RADARAT_PRO_FX")) {
            // A coarser ladder with wider bands; for example indices 14 to 18 all give 0.27, and
            // every index from 60 upward gives 153.76.
            if (ind < 10) return 0.0;
            else if (ind < 12) return 0.1;
            else if (ind < 14) return 0.2;
            else if (ind < 19) return 0.27;
            else if (ind < 22) return 0.6;
            else if (ind < 27) return 0.86;
            else if (ind < 30) return 1.7;
            else if (ind < 34) return 2.73;
            else if (ind < 38) return 5.00;
            else if (ind < 42) return 8.65;
            else if (ind < 46) return 14.98;
            else if (ind < 50) return 27.34;
            else if (ind < 54) return 49.97;
            else if (ind < 60) return 89.89;
            else return 153.76;
        }
        return -1;
    }

    /**
     * Input is centimetres. Metric shows one decimal below 100 cm and none from 100 up. Imperial
     * divides by 2.54 and drops the decimal from 10 cm up, so 5 cm gives "2.0 in" and 30 cm gives
     * "12 in".
     */
    public static String formatLength(double cm, boolean withUnit) {
        StringBuilder sb = new StringBuilder();
        Formatter fmt = new Formatter(sb);

        if (metricUnits) {
            if (withUnit) {
                if (cm < 100) fmt.format("%.1f cm", cm);
                else fmt.format("%.0f cm", cm);
            } else {
                if (cm < 100) fmt.format("%.1f", cm);
                else fmt.format("%.0f", cm);
            }
        } else {
            if (withUnit) {
                // The imperial switch tests the centimetre value, so the decimal disappears at
                // about 3.9 inches rather than at a round inch value.
                if (cm < 10) fmt.format("%.1f in", cm / 2.54);
                else fmt.format("%.0f in", cm / 2.54);
            } else {
                if (cm < 10) fmt.format("%.1f", cm / 2.54);
                else fmt.format("%.0f", cm / 2.54);
            }
        }
        return sb.toString();
    }

    /**
     * Input is mm/h. Rates below 5 mm/h show one more decimal: 2.5 mm/h gives "2.5 mm/h" or "0.10
     * in/h", and 12.7 gives "13 mm/h" or "0.5 in/h". The imperial switch also tests the mm/h
     * value, not the converted inches.
     */
    public static String formatPrecipRate(double mmh, boolean withUnit) {
        StringBuilder sb = new StringBuilder();
        // Default locale here, unlike formatTemperature, so the decimal separator follows the
        // device and may be a comma.
        Formatter fmt = new Formatter(sb);

        if (metricUnits) {
            if (withUnit) {
                if (mmh < 5) fmt.format("%.1f mm/h", mmh);
                else fmt.format("%.0f mm/h", mmh);
            } else {
                if (mmh < 5) fmt.format("%.1f", mmh);
                else fmt.format("%.0f", mmh);
            }
        } else {
            if (withUnit) {
                if (mmh < 5) fmt.format("%.2f in/h", mmh / 25.4);
                else fmt.format("%.1f in/h", mmh / 25.4);
            } else {
                if (mmh < 5) fmt.format("%.2f", mmh / 25.4);
                else fmt.format("%.1f", mmh / 25.4);
            }
        }
        return sb.toString();
    }

    /**
     * One decimal with a fixed unit; there is no imperial variant, so metricUnits has no effect on
     * this value.
     */
    public static String formatMicrograms(double ugm3) {
        StringBuilder sb = new StringBuilder();
        Formatter fmt = new Formatter(sb);
        fmt.format("%.1f µg/m³", ugm3);
        return sb.toString();
    }

    /**
     * Snaps the view to whole-degree bounds and builds a report query signed with
     * DownloadManager.sha256Hex of a fixed prefix, the south-west corner, the forecast time and
     * the stored device id, then passes the query and d to DownloadManager's requestReport.
     * d.tForecast and d.activity must be set.
     */
    public static void requestPointQuery(DataListener d) {
        int step = 1;
        // For positive values north and east round up: adding just under one degree before
        // truncation turns 47.2 into 48 but leaves 47.0 at 47.
        int la1 = (int) (d.latNorth + (step - 0.00001)) / step * step;
        int la2 = (int) d.latSouth / step * step;
        // A negative south edge steps one degree further out after truncation: -3.4 gives -4, and
        // a whole -3.0 also gives -4. The west edge below follows the same rule.
        if (d.latSouth < 0) la2 = -step * (-(int) d.latSouth / step) - step;
        int lo1 = (int) (d.lonEast + (step - 0.00001)) / step * step;
        int lo2 = (int) d.lonWest / step * step;
        if (d.lonWest < 0) lo2 = -step * (-(int) d.lonWest / step) - step;

        // If snapping made a view narrower than 5 degrees span 10 or more, both edges move inward
        // in 5-degree steps while they remain outside the view.
        if ((la1 - la2) >= 10 && (d.latNorth - d.latSouth) < 5.0) {
            while (la1 - 5 > d.latNorth) la1 -= 5;
            while (la2 + 5 < d.latSouth) la2 += 5;
        }
        // The longitude trim also needs lo1 above lo2, so a view across the date line, where east
        // is below west, keeps its snapped edges.
        if ((lo1 > lo2) && ((lo1 - lo2) >= 10 && (d.lonEast - d.lonWest) < 5.0)) {
            while (lo1 - 5 > d.lonEast) lo1 -= 5;
            while (lo2 + 5 < d.lonWest) lo2 += 5;
        }
        // The device id is read from default shared preferences; it goes into both the hash input
        // and the query, so the two always carry the same value.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(d.activity);
        String uuid = prefs.getString("com.acme.pflotsh.udid", "");
        // One formatted time string feeds both the hash and the query, so the signed text and the
        // sent time cannot drift apart.
        String calString = DataListener.formatTimestamp(d.tForecast, 0);
        // Locale.US keeps the integers in plain ASCII digits, so the hash input matches the
        // numbers written into the query string.
        String dataToHash = String.format(Locale.US, "Plotshquery%d%d%s%s", la2, lo2, calString, uuid);
        String hash = DownloadManager.sha256Hex(dataToHash);
        // lat and lon carry the snapped south-west corner, and lat1 and lon1 the north-east one;
        // secs is fixed at 10800.
        String args = "type=query&lat=" + la2 + "&lon=" + lo2 + "&lat1=" + la1 + "&lon1=" + lo1 + "&time=" + calString + "&secs=10800" + "&uuid=" + uuid + "&auth=" + hash;
        DownloadManager.getInstance().requestReport(args, d);
    }

    /**
     * Sends one observation report for a point at the current time, with a digest over a fixed
     * prefix, the coordinates, the time and uuid, built the same way as in requestPointQuery.
     */
    public static void requestObservation(double glat, double glon, String code, String uuid, DataListener d) {
        String calString = DataListener.formatTimestamp(Calendar.getInstance(), 0);
        // %f prints six decimals, and the query below uses the same %f with Locale.US, so the
        // hashed coordinates and the sent ones are the same text.
        String dataToHash = String.format(Locale.US, "Plotshobservation%f%f%s%s", glat, glon, calString, uuid);
        String hash = DownloadManager.sha256Hex(dataToHash);
        String args = String.format(Locale.US, "type=observation&lat=%f&lon=%f&time=%s&code=%s&uuid=%s&auth=%s", glat, glon, calString, code, uuid, hash);
        DownloadManager.getInstance().requestReport(args, d);
    }

    // returns the kml url, the raw overlay url and an additional kml url for the current forecast layer
    static String[] buildForecastImageUrls(DataListener d) {
        String subtype = d.subtype;
        // Ensemble tracks skip all time and bounds handling and return only a raw URL for a fixed
        // area id, with both other entries null.
        if (subtype != null && subtype.equals("ENSEMBLE_TRACK")) {
            d.loadedSubtype = "ENSEMBLE_TRACK";
            return new String[]{null, d.apiBaseUrl + "layer/ENSEMBLE_TRACK/" + DataListener.formatLayerTime(d.tForecast) + "/areaids/17819", null};
        }
        // Both calendars are read below; without either no URL can be formed, so all three entries
        // are null and loadedSubtype is left untouched.
        if (d.tForecast == null || d.baseTime == null) {
            Log.e(logTag, "Calendar or ForecastAvailable is null ... abort");
            return new String[]{null, null, null};
        }
        // Whole hours from the base run to the forecast time, truncated toward zero.
        long hours = (d.tForecast.getTimeInMillis() - d.baseTime.getTimeInMillis()) / DateUtils.HOUR_IN_MILLIS;
        long fcHours;
        if (forecastMetadata == null) {
            // forecastStep is read as minutes. A step under an hour is rejected because
            // stepMinutes / 60 would be zero and the modulo below would then throw
            // ArithmeticException.
            int stepMinutes = d.forecastStep;
            if (stepMinutes < 60) {
                Log.e(logTag, "Invalid step for KML Image");
                return new String[]{null, null, null};
            }
            // Rounds hours down to the step grid: with a 180-minute step and 50 hours, 50 - 50 % 3
            // gives 48.
            fcHours = hours - hours % (stepMinutes / 60);
            if (fcHours > 144L) {
                // beyond 144 h hours off the 6 h grid are moved back by 3 h
                if (fcHours % 6L != 0L) {
                    // Example: 147 h is off the 6-hour grid and becomes 144 h; stepShifted is set
                    // on d so the shift can be seen after the call.
                    fcHours -= 3L;
                    d.stepShifted = true;
                }
                // The 240-hour limit is checked after the shift, so 243 h first becomes 240 h and
                // passes, while 246 h yields no URLs.
                if (fcHours > 240L) return new String[]{null, null, null};
            }
        } else {
            // hoursIntoFuture also resets tForecast and baseTime from the metadata entry.
            fcHours = hoursIntoFuture(d);
        }

        int gridStep;
        // Grid spacing in degrees for the bounding box: the first two tests give 2 for one prefix
        // and 10 otherwise, then the next test gives 2 or 1 for two other prefixes; later checks
        // only make it coarser as the view grows.
        if (d.product.startsWith("ICON_D2")) gridStep = 2;
        else gridStep = 10;
        if (d.product.startsWith("WRF_EU_4X4_1H")) gridStep = 2;
        else if (d.product.startsWith("WRF_GER")) gridStep = 1;
        // coarser bounding grid for larger views
        if (gridStep < 10 && (d.lonEast - d.lonWest > 4.0 || d.latNorth - d.latSouth > 4.0)) gridStep = 5;
        // Example: a 6 by 3 degree view on a 2-degree model becomes 5 above; a 9-degree-wide view
        // then becomes 10, and any span over 20 degrees gives 30 for every product.
        if (gridStep < 10 && d.lonEast - d.lonWest > 8.0) gridStep = 10;
        if (gridStep < 10 && d.latNorth - d.latSouth > 8.0) gridStep = 10;
        if (d.lonEast - d.lonWest > 20.0) gridStep = 30;
        if (d.latNorth - d.latSouth > 20.0) gridStep = 30;

        // The margin is just under one grid step, so north and east round up to the next grid line
        // while exact grid values stay put: with gridStep 5, 47.2 gives 50 and 45.0 stays 45.
        double margin = gridStep - 1e-05;
        int latTo = (int) (d.latNorth + margin) / gridStep * gridStep;
        int latFrom = (int) d.latSouth / gridStep * gridStep;
        // Negative south and west edges step one grid line further out: with gridStep 5, -3 gives
        // -5 and -7 gives -10.
        if (d.latSouth < 0.0) latFrom = -gridStep * (-(int) d.latSouth / gridStep) - gridStep;
        int lonTo = (int) (d.lonEast + margin) / gridStep * gridStep;
        int lonFrom = (int) d.lonWest / gridStep * gridStep;
        if (d.lonWest < 0.0) lonFrom = -gridStep * (-(int) d.lonWest / gridStep) - gridStep;

        // Same pull-in as in requestPointQuery. North 49 and south 47 on a 10-degree grid snap to
        // 40..50, and the south edge then moves up to 45 because 45 is still below 47.
        if (latTo - latFrom >= 10 && d.latNorth - d.latSouth < 5.0) {
            while (latTo - 5 > d.latNorth) latTo -= 5;
            while (latFrom + 5 < d.latSouth) latFrom += 5;
        }
        // As in requestPointQuery, a box whose east edge is not above its west edge is left as
        // snapped.
        if (lonTo > lonFrom && lonTo - lonFrom >= 10 && d.lonEast - d.lonWest < 5.0) {
            while (lonTo - 5 > d.lonEast) lonTo -= 5;
            while (lonFrom + 5 < d.lonWest) lonFrom += 5;
        }
        double north = latTo;
        double south = latFrom;
        double east = lonTo;
        double west = lonFrom;
        // For this prefix, small views get half-degree edges. Each loop walks inward past the view
        // edge and the step after it moves half a degree back out: north 47.3 gives 47.5, and an
        // exact 47.0 also gives 47.5.
        if (d.product.startsWith("WRF_GER")) {
            // half degree bounds for small views
            if (d.latNorth - d.latSouth < 1.0) {
                while (north > d.latNorth) north -= 0.5;
                north += 0.5;
                while (south < d.latSouth) south += 0.5;
                south -= 0.5;
            }
            if (d.lonEast - d.lonWest < 1.0) {
                while (east > d.lonEast) east -= 0.5;
                east += 0.5;
                while (west < d.lonWest) west += 0.5;
                west -= 0.5;
            }
        }
        // The base run time goes into the path, and fcHours is the offset from it, so both must
        // come from the same metadata entry or step rounding.
        String startTime = DataListener.formatLayerTime(d.baseTime);
        // The bounds are doubles, so they print with a decimal point, such as "5.0"; the fixed
        // 500/600 segment follows them.
        String tail = "/fchours/" + fcHours + "/wms2/" + west + "/" + south + "/" + east + "/" + north + "/500/600/";
        String rasterBase = d.apiBaseUrl + "rasterlayermodel/" + d.forecastProduct + "/";
        // Default KML URL uses the subtype itself as the layer; the branches below swap layer
        // names, null it out, or add a raw or extra companion URL.
        String kml = rasterBase + d.subtype + "/" + startTime + tail + "kml";
        String raw;
        String extra;
        // meanwind and combi3 pair their layer with the 10 m grey direction raster; combi3 also
        // replaces its own name in the KML URL with PRMSLmsl.
        if (d.subtype.equals("meanwind")) {
            raw = rasterBase + "winddirgray10m/" + startTime + tail + "raw";
        } else if (d.subtype.equals("combi3")) {
            raw = rasterBase + "winddirgray10m/" + startTime + tail + "raw";
            kml = kml.replace("combi3", "PRMSLmsl");
        } else if (d.subtype.equals("jkwind100m")) {
            raw = rasterBase + "winddirgray100m/" + startTime + tail + "raw";
        } else if (d.subtype.startsWith("wind") && d.subtype.endsWith("gfs")) {
            // Characters 4 to 6 of codes such as wind850gfs hold the level, here 850, which is
            // reused in the raw layer name winddirgray850.
            String level = d.subtype.substring(4, 7);
            raw = rasterBase + "winddirgray" + level + "/" + startTime + tail + "raw";
        } else if (d.subtype.equals("SIGWAVEHGT")) {
            raw = rasterBase + "SIGWAVEDIRgray/" + startTime + tail + "raw";
        } else if (d.subtype.equals("WW_ECMWFinst")) {
            raw = rasterBase + "WWRAW_ecmwfinst/" + startTime + tail + "raw";
            // These layers are requested as raw images only, so the KML entry is null.
            kml = null;
        } else if (d.subtype.equals("WIWWsfc2")) {
            raw = rasterBase + "WIWWsfc2/" + startTime + tail + "raw";
            kml = null;
        } else if (d.subtype.equals("combi2")) {
            kml = kml.replace("combi2", "LMCDCsfc100");
            // The raw weather layer depends on the root menu set by the first menuItems call;
            // rootMenu must be set before this runs or equals throws on null.
            String weatherCode = !rootMenu.equals("superhd") ? "WWRAW_ecmwfinst" : "WIWWsfc2";
            raw = rasterBase + weatherCode + "/" + startTime + tail + "raw";
        } else if (d.subtype.equals("combi4")) {
            String weatherCode;
            String sunCode;
            if (!rootMenu.equals("superhd")) {
                weatherCode = "WWRAW_ecmwfinst";
                sunCode = "SUNSDecmwf1h";
            } else {
                sunCode = "sunminutes";
                weatherCode = "WIWWsfc2";
            }
            // extra must be built before kml is rewritten, since both replace combi4 in the same
            // original text.
            extra = kml.replace("combi4", sunCode);
            kml = kml.replace("combi4", "LMCDCsfc100");
            raw = rasterBase + weatherCode + "/" + startTime + tail + "raw";
            d.loadedSubtype = d.subtype;
            // combi4 and combi1 return early because they have filled extra; the common tail below
            // would reset it to null.
            return new String[]{kml, raw, extra};
        } else if (d.subtype.equals("combi1")) {
            extra = kml.replace("combi1", "prec01wrfalps");
            kml = kml.replace("combi1", "LMCDCsfc100");
            raw = null;
            d.loadedSubtype = d.subtype;
            return new String[]{kml, raw, extra};
        } else {
            // Any other subtype gets the KML URL alone, with raw and extra null.
            raw = null;
        }
        extra = null;
        // loadedSubtype is set on every path that returns URLs and on none of the all-null aborts,
        // so it names the subtype of the last URLs actually built.
        d.loadedSubtype = d.subtype;
        return new String[]{kml, raw, extra};
    }

    /**
     * Acts only for three radar-like image types and returns without change for others. It picks
     * hail and flood layer URLs by the box that holds the view centre, using the same boxes
     * selectLayer uses for its regional radar products. Above zoom 6 it loads lightning. For the
     * newest frame it refreshes the symbol and PM10 overlays. d.tForecast must be set because it
     * is read before any check.
     */
    static void updateStormLayers(DataListener d) {
        if (d.imageType.equals("radar") ||
                d.imageType.equals("WRF_GER_MESO/WIWWsfc2") ||
                d.imageType.equals("radarmerged")) {
            d.retryFrom = DataListener.formatLayerTime(d.tForecast);
            Calendar cal = new GregorianCalendar();
            // retryTo is 300 s before the forecast time.
            cal.setTimeInMillis(d.tForecast.getTimeInMillis() - 1000 * 300); // -300 s
            d.retryTo = DataListener.formatLayerTime(cal);

            // Outside every box both stay empty; that empty text is then compared with the stored
            // URL and, if it differs, passed to the loader like any other.
            String hail = "";
            String flood = "";
            if ((d.centerLon > 2.587 && d.centerLon < 6.466 && d.centerLat > 43.737 && d.centerLat < 48.947)
                    || (d.centerLon > 6.466 && d.centerLon < 9.734 && d.centerLat > 45.785 && d.centerLat < 47.528)
                    || (d.centerLon > 9.734 && d.centerLon < 10.817 && d.centerLat > 45.785 && d.centerLat < 47.258)
                    || (d.centerLon > 6.446 && d.centerLon < 12.415 && d.centerLat > 43.755 && d.centerLat < 45.785)
                    || (d.zoom > 7 && d.centerLon > 8.097 && d.centerLon < 8.8 && d.centerLat > 47.57 && d.centerLat < 47.83)) {
                // The wms2 bounds are fixed per region rather than taken from the view, so panning
                // within one region keeps the same URLs and the equality checks below skip the
                // reload.
                hail = d.apiBaseUrl + "layer/STORMSCH_RAW/" + DataListener.formatLayerTime(d.tForecast) + "/wms2/2.6/43.6/12.5/49.6";
                flood = d.apiBaseUrl + "layer/FLOODWARNCH/" + DataListener.formatLayerTime(d.tForecast) + "/wms2/3.6/42.34/16.8/55.8";
            } else if ((d.centerLon > 10.817 && d.centerLon < 13.245 && d.centerLat > 45.731 && d.centerLat < 47.366)
                    || (d.centerLon > 13.245 && d.centerLon < 14.067 && d.centerLat > 45.012 && d.centerLat < 48.139)
                    || (d.centerLon > 14.067 && d.centerLon < 19.67 && d.centerLat > 45.0 && d.centerLat < 50.0)
                    || (d.centerLon > 12.415 && d.centerLon < 13.245 && d.centerLat > 45.0 && d.centerLat < 45.731)) {
                hail = d.apiBaseUrl + "layer/STORMSAT_RAW/" + DataListener.formatLayerTime(d.tForecast) + "/wms2/8.3/45.0/19.8/50.2";
                flood = d.apiBaseUrl + "layer/FLOODWARNAT/" + DataListener.formatLayerTime(d.tForecast) + "/wms2/3.6/42.34/16.8/55.8";
            } else if ((d.tForecast == null || (d.tForecast.getTimeInMillis() > 1528900000000L))
                    && ((d.centerLon > -0.25 && d.centerLon < 5.4 && d.centerLat > 49.75 && d.centerLat < 52.0)
                    || (d.centerLon > -0.25 && d.centerLon < 6.0 && d.centerLat > 52.0 && d.centerLat < 55.25))) {
                // This box applies only when tForecast is null or after a fixed instant, the same
                // cutoff as the matching radar box in selectLayer.
                hail = d.apiBaseUrl + "layer/STORMSNL_RAW/" + DataListener.formatLayerTime(d.tForecast) + "/wms2/8.3/45.0/19.8/50.2";
                flood = d.apiBaseUrl + "layer/FLOODWARN/" + DataListener.formatLayerTime(d.tForecast) + "/wms2/3.6/42.34/16.8/55.8";
            } else if (d.centerLon > 3.6 && d.centerLon < 16.8 && d.centerLat > 46.34 && d.centerLat < 55.8) {
                hail = d.apiBaseUrl + "layer/STORMS_RAW/" + DataListener.formatLayerTime(d.tForecast) + "/wms2/3.6/46.34/16.8/55.8";
                flood = d.apiBaseUrl + "layer/FLOODWARN/" + DataListener.formatLayerTime(d.tForecast) + "/wms2/3.6/42.34/16.8/55.8";
            }
            // A layer reloads only when its URL changed. Otherwise it is marked done, so nothing
            // waits for it. stormLayerUrl and floodLayerUrl must be non-null here.
            if (!d.stormLayerUrl.equals(hail)) {
                d.storms = null;
                d.stormLayerUrl = hail;
                d.loadStorms(hail);
            } else d.stormsLoaded = true;
            if (!d.floodLayerUrl.equals(flood)) {
                d.floods = null;
                d.floodLayerUrl = flood;
                d.loadFloods(flood);
            } else d.floodsLoaded = true;

            // Lightning loads only above zoom 6, with bounds snapped outward to a 10-degree grid,
            // so small pans keep the URL and avoid a reload.
            if (d.zoom > 6) {
                // Example: north 47.3 gives (int)(57.299 / 10) * 10 = 50, and south 45.8 gives 40;
                // east and west are snapped the same way.
                int latTo = (int) ((d.latNorth + 9.999f) / 10.0) * 10;
                int latFrom = (int) (d.latSouth / 10.0) * 10;
                int lonTo = (int) ((d.lonEast + 9.999f) / 10.0) * 10;
                int lonFrom = (int) (d.lonWest / 10.0) * 10;

                String lightning = d.apiBaseUrl + "layer/BLITZSIEMENS_RAW/" + DataListener.formatLayerTime(d.tForecast) + "/wms2/" + lonFrom + "/" + latFrom + "/" + lonTo + "/" + latTo;
                // Age of the frame in whole hours from now; a frame more than 24 hours old
                // switches to a different lightning layer.
                long diff = (Calendar.getInstance().getTimeInMillis() - d.tForecast.getTimeInMillis()) / 1000 / 3600;
                if (diff > 24)
                    lightning = d.apiBaseUrl + "layer/BLITZE_SIEMENS_DECHBENLLILU_RAW/" + DataListener.formatLayerTime(d.tForecast) + "/wms2/" + lonFrom + "/" + latFrom + "/" + lonTo + "/" + latTo;
                if (!lightning.equals(d.lightningLayerUrl)) {
                    d.lightnings = null;
                    d.lightningLayerUrl = lightning;
                    d.loadLightnings(lightning);
                    // The old-data message appears only when lightning is reloaded for a frame
                    // over 24 hours old under one of the two listed products, and
                    // shownOldDataWarning is never set back to false in this class, so it appears
                    // at most once.
                    if (!(d.lightningLayerUrl == null || d.lightningLayerUrl.equals("")) && ((d.product.equals("RADARAT_PRO_005") || d.product.equals("RADARAT_PRO_FX")) && diff > 24)) {
                        if (!shownOldDataWarning) {
                            d.activity.showMessage(d.activity.getString(R.string.old_data_warning));
                            shownOldDataWarning = true;
                        }
                    }
                }
            } else {
                // At low zoom, lightning, measurements and air pollution are dropped and marked
                // loaded so nothing waits on them; the lightning and symbol URLs are cleared so a
                // later zoom-in reloads those two layers.
                d.lightnings = null;
                d.lightningLayerUrl = null;
                d.lightningsLoaded = true;

                d.measurements = null;
                d.airPollution = null;
                d.measurementsLoaded = true;
                d.symbolLayerUrl = null;
            }
            // Symbol and PM10 overlays refresh only above zoom 4 and only while the shown frame
            // index is at historyCount.
            if (d.zoom > 4 && d.activity != null) {
                if (d.frameIndex == d.activity.historyCount) {
                    updateSymbolLayer(d);
                    updatePm10Layer(d);
                }
            }
        }
    }

    /**
     * Product and subtype of the last metadata request; selectLayer compares against them to
     * decide whether metadata must be requested again.
     */
    public static String currentProduct = "undefined";
    public static String currentImageSubtype = "undefined";
    /**
     * Set after updateStormLayers shows its old-data message, so the message appears at most once
     * while this class is loaded.
     */
    public static boolean shownOldDataWarning = false;

    /**
     * Derives everything for the current view: the centre, zoom, product, subtype, tile grid and
     * scale. Observation views only align the time and send a point query. When the product,
     * subtype or time key changed, it clears forecastMetadata, starts a metadata request and
     * returns. A later call with the same inputs goes on to build the image URLs and storm layers.
     * Before the call, d needs its bounds, width, height, imageType and activity.
     */
    public static void selectLayer(DataListener d) {
        double lonSpan, latSpan, tilesAcross, aDist;

        // The base URLs are reset on every call, overwriting whatever d held before.
        d.apiBaseUrl = "https://api.kachelmannwetter.com/v01/";
        d.metadataUrl = "https://api.kachelmannwetter.com/v01/metadata/timeseries/";

        // Per-call defaults: product and subtype start empty and stay so unless a branch below
        // picks them, and an empty product ends the call early.
        d.opacity = 0.7f;
        d.centerLat = (d.latNorth + d.latSouth) / 2;
        d.centerLon = (d.lonEast + d.lonWest) / 2;
        d.overlayProduct = "";
        d.product = "";
        d.subtype = "";
        // A view across the date line has lonEast below lonWest, so 360 is added: a view from 170 to -170 gives 20.
        lonSpan = d.lonEast - d.lonWest;
        if (lonSpan < 0) lonSpan += 360;
        latSpan = d.latNorth - d.latSouth;

        // tilesAcross is the number of 512-pixel tiles across the view. The loop raises the zoom until
        // lonSpan / aDist reaches 0.75 * tilesAcross, where aDist = 360 / 2^(zoom + 1) is the tile
        // width in degrees. Example: a width of 1024 with a 10 degree span stops at zoom 5 with
        // aDist 5.625, since 10 / 5.625 = 1.78 reaches 1.5. The start value 999999 forces at least
        // one step, so zoom is at least 3 for any positive width. The span must be above zero for
        // the loop to end.
        tilesAcross = d.width / 512.0f;
        d.zoom = 2;
        aDist = 999999;
        while (lonSpan / aDist < 0.75 * tilesAcross) {
            d.zoom++;
            aDist = 360.0 / ((1L << (d.zoom + 1)));
        }

        // Observation views need no product: the time is rounded up to a 5-minute mark, the
        // activity is told, and a point query replaces all tile logic.
        if (d.imageType.equals("observations")) {
            if (d.tForecast == null) {
                d.live = false;
                d.tForecast = Calendar.getInstance();
            }
            // Calendar.add carries into the hour, so minute 12 becomes 15, minute 58 becomes the
            // next hour at 00, and minute 10 stays.
            int cminutes = d.tForecast.get(Calendar.MINUTE) % 5;
            if (cminutes != 0) d.tForecast.add(Calendar.MINUTE, 5 - cminutes);
            d.stepMinutes = 5;
            d.activity.onTimeChanged(d.tForecast, 5, false);
            requestPointQuery(d);
            return;
        }
        // Doppler views choose the nearest of sixteen fixed sites within 600 km of the view
        // centre, with Location.distanceTo in metres. Only a strictly closer site replaces the
        // current one, so on a tie the one listed first wins. With no site in range the subtype
        // stays empty.
        if (d.imageType.equals("RADARPR")) {
            d.product = d.imageType;

            Location thisLocation = new Location("");
            thisLocation.setLatitude(d.centerLat);
            thisLocation.setLongitude(d.centerLon);
            double minDistance = 600000;
            double otherDistance;
            String closest = null;
            if ((otherDistance = distanceMeters(thisLocation, 54.00438, 10.04687)) < minDistance) {
                closest = "BOO";
                minDistance = otherDistance;
            }
            if ((otherDistance = distanceMeters(thisLocation, 51.124520000000004, 13.76867)) < minDistance) {
                closest = "DRS";
                minDistance = otherDistance;
            }
            if ((otherDistance = distanceMeters(thisLocation, 49.54066, 12.40278)) < minDistance) {
                closest = "EIS";
                minDistance = otherDistance;
            }
            if ((otherDistance = distanceMeters(thisLocation, 51.40563, 6.9671199999999995)) < minDistance) {
                closest = "ESS";
                minDistance = otherDistance;
            }
            if ((otherDistance = distanceMeters(thisLocation, 47.87361, 8.00361)) < minDistance) {
                closest = "FBG";
                minDistance = otherDistance;
            }
            if ((otherDistance = distanceMeters(thisLocation, 51.311189999999996, 8.80206)) < minDistance) {
                closest = "FLD";
                minDistance = otherDistance;
            }
            if ((otherDistance = distanceMeters(thisLocation, 52.460080000000005, 9.69452)) < minDistance) {
                closest = "HNR";
                minDistance = otherDistance;
            }
            if ((otherDistance = distanceMeters(thisLocation, 50.500119999999995, 11.13504)) < minDistance) {
                closest = "NEU";
                minDistance = otherDistance;
            }
            if ((otherDistance = distanceMeters(thisLocation, 50.10965, 6.5485299999999995)) < minDistance) {
                closest = "NHB";
                minDistance = otherDistance;
            }
            if ((otherDistance = distanceMeters(thisLocation, 49.984700000000004, 8.71293)) < minDistance) {
                closest = "OFT";
                minDistance = otherDistance;
            }
            if ((otherDistance = distanceMeters(thisLocation, 52.648669999999996, 13.85821)) < minDistance) {
                closest = "PRO";
                minDistance = otherDistance;
            }
            if ((otherDistance = distanceMeters(thisLocation, 48.04214, 10.21924)) < minDistance) {
                closest = "MEM";
                minDistance = otherDistance;
            }
            if ((otherDistance = distanceMeters(thisLocation, 54.17565999999999, 12.05808)) < minDistance) {
                closest = "ROS";
                minDistance = otherDistance;
            }
            if ((otherDistance = distanceMeters(thisLocation, 48.1747, 12.10177)) < minDistance) {
                closest = "ISN";
                minDistance = otherDistance;
            }
            if ((otherDistance = distanceMeters(thisLocation, 48.58528, 9.782779999999999)) < minDistance) {
                closest = "TUR";
                minDistance = otherDistance;
            }
            if ((otherDistance = distanceMeters(thisLocation, 52.16009, 11.17609)) < minDistance) {
                closest = "UMD";
                minDistance = otherDistance;
            }

            // Example: a centre nearest the site coded FBG gives the subtype "SWEEP_V/FBG_5".
            if (closest != null) d.subtype = "SWEEP_V/" + closest + "_5";
        } else {
            // The root menu takes precedence over the image type: under this root every layer uses
            // one model, with imageType as the subtype.
            if (rootMenu.equals("superhd")) {
                d.forecastProduct = "WRF_GER";
                d.product = "WRF_GER";
                d.subtype = d.imageType;
                d.live = true;
            } else if (d.imageType.equals("WRF_GER_MESO/WIWWsfc2")) {
                d.product = "WRF_GER_MESO/WIWWsfc2";
                d.subtype = "WRF_GER_MESO/WIWWsfc2";
            } else if (d.imageType.equals("radarmerged")) {
                d.product = "RADAR_EU_MERGED";
                d.subtype = "REFBrad_pubnc";
                d.forecastProduct = null;
            } else if (d.imageType.equals("radar")) {
                // In maxDbz mode only a centre inside this box picks a product. Elsewhere product
                // stays empty and, since imageType is radar, the call goes on to the tile math and
                // then only refreshes the symbol and PM10 overlays.
                if (d.activity.maxDbzMode) {
                    if (d.centerLon > 3.0 && d.centerLon < 17.5 &&
                            d.centerLat > 45.0 && d.centerLat < 56.0) {
                        d.product = "WRF_EU_4X4_1H";
                        d.live = true;
                        d.forecastProduct = "WRF_EU_4X4_1H";
                        d.subtype = "maxDBZ";
                    }
                } else if (!d.subtype.equals("hail")
                        && (d.tForecast == null || d.tForecast.getTimeInMillis() > 1626300000000L)
                        && (d.centerLat < 45.6 || (d.centerLat < 46.6 && d.centerLon > 11.0))) {
                    // This branch is tested before the regional boxes and takes any centre south
                    // of 45.6 degrees, or south of 46.6 and east of 11.0, when tForecast is null
                    // or after a fixed instant, so it shadows the later boxes at those latitudes.
                    d.product = "RADAR_ITALY";
                    d.overlayProduct = "RADARPL";
                } else if (d.centerLon > 2.587 && d.centerLon < 6.466 && d.centerLat > 43.737 && d.centerLat < 48.947) {
                    // Five separate boxes lead to the same three codes, the last of them only
                    // above zoom 7; the first box that holds the centre wins.
                    d.product = "RADARCH";
                    d.forecastProduct = "RADARCH_PRO_FX";
                    d.hailProduct = "HAIL24CH";
                } else if (d.centerLon > 6.466 && d.centerLon < 9.734 && d.centerLat > 45.785 && d.centerLat < 47.528) {
                    d.product = "RADARCH";
                    d.forecastProduct = "RADARCH_PRO_FX";
                    d.hailProduct = "HAIL24CH";
                } else if (d.centerLon > 9.734 && d.centerLon < 10.817 && d.centerLat > 45.785 && d.centerLat < 47.258) {
                    d.product = "RADARCH";
                    d.forecastProduct = "RADARCH_PRO_FX";
                    d.hailProduct = "HAIL24CH";
                } else if (d.centerLon > 6.446 && d.centerLon < 12.415 && d.centerLat > 43.755 && d.centerLat < 45.785) {
                    d.product = "RADARCH";
                    d.forecastProduct = "RADARCH_PRO_FX";
                    d.hailProduct = "HAIL24CH";
                } else if (d.zoom > 7 && d.centerLon > 8.097 && d.centerLon < 8.8 && d.centerLat > 47.57 && d.centerLat < 47.83) {
                    d.product = "RADARCH";
                    d.forecastProduct = "RADARCH_PRO_FX";
                    d.hailProduct = "HAIL24CH";
                } else if (d.centerLon > 10.817 && d.centerLon < 13.245 && d.centerLat > 45.731 && d.centerLat < 47.366) {
                    d.product = "RADARAT_PRO_005";
                    d.forecastProduct = "RADARAT_PRO_FX";
                    d.hailProduct = "RADARAT_PRO_HAIL24";
                } else if (d.centerLon > 13.245 && d.centerLon < 14.067 && d.centerLat > 45.012 && d.centerLat < 48.139) {
                    d.product = "RADARAT_PRO_005";
                    d.forecastProduct = "RADARAT_PRO_FX";
                    d.hailProduct = "RADARAT_PRO_HAIL24";
                } else if (d.centerLon > 14.067 && d.centerLon < 19.67 && d.centerLat > 45.0 && d.centerLat < 50.0) {
                    d.product = "RADARAT_PRO_005";
                    d.forecastProduct = "RADARAT_PRO_FX";
                    d.hailProduct = "RADARAT_PRO_HAIL24";
                } else if (d.centerLon > 12.415 && d.centerLon < 13.245 && d.centerLat > 45.0 && d.centerLat < 45.731) {
                    d.product = "RADARAT_PRO_005";
                    d.forecastProduct = "RADARAT_PRO_FX";
                    d.hailProduct = "RADARAT_PRO_HAIL24";
                } else if ((d.tForecast == null || (d.tForecast.getTimeInMillis() > 1528900000000L)) &&
                        ((d.centerLon > -0.25 && d.centerLon < 5.4 && d.centerLat > 49.75 && d.centerLat < 52.0) ||
                                (d.centerLon > -0.25 && d.centerLon < 6.0 && d.centerLat > 52.0 && d.centerLat < 55.25))) {
                    d.product = "RADARNL";
                    d.forecastProduct = "RADARNL_PRO_FX";
                    d.hailProduct = "HAIL24NL";
                } else if (d.centerLon > 3.6 && d.centerLon < 16.8 && d.centerLat > 46.34 && d.centerLat < 55.8) {
                    // This product also gets an overlay, forecast and hail code; the two later
                    // fallbacks set an empty forecast product and a placeholder hail code.
                    d.product = "RADARPX250_COMP";
                    d.overlayProduct = "RADARPL";
                    d.forecastProduct = "RADARFXFCS";
                    d.hailProduct = "HAIL24PL";
                } else if (d.centerLon > 3.0 && d.centerLon < 17.5 && d.centerLat > 46.0 && d.centerLat < 56.0) {
                    d.product = "RADARPL";
                    d.forecastProduct = "";
                    d.hailProduct = "???";
                } else if (d.centerLon > 5.2849901 && d.centerLon < 29.8046 && d.centerLat > 53.6935 && d.centerLat < 70.0481) {
                    d.product = "RADAR_SWE_PRO";
                    d.forecastProduct = "";
                    d.hailProduct = "???";
                } else d.product = "";
            } else if (d.imageType.equals("sat")) {
                // Satellite views test the whole view box, not the centre, against the regions in
                // order, and the first region that strictly contains the box sets the region,
                // camera and satellite codes that make up the product.
                String contR;
                // camCode starts as "RGB", so a branch that does not set it keeps that value, such
                // as the one below for a centre south of 28 degrees.
                String camCode = "RGB";
                String satCode;

                d.subtype = "sat";
                d.imageType = "sat";
                d.live = false;
                d.opacity = 0.7;
                if (d.lonWest > -27.01 && d.lonEast < 49.00 && d.latSouth > 32.00 && d.latNorth < 73.01) {
                    contR = "EU";
                    camCode = "HRVCOL";
                    satCode = "RSS";
                } else if (d.lonWest > -26.00 && d.lonEast < 66.00 && d.latSouth > 0.00 && d.latNorth < 41.00) {
                    contR = "AFN";
                    camCode = "HRVCOL";
                    satCode = "MSG";
                } else if (d.lonWest > -1.00 && d.lonEast < 60.00 && d.latSouth > -38.00 && d.latNorth < 13.00) {
                    contR = "AFS";
                    camCode = "HRVCOL";
                    satCode = "MSG";
                } else if (d.lonWest > 23.00 && d.lonEast < 90.00 && d.latSouth > 23.00 && d.latNorth < 73.00) {
                    contR = "RUW";
                    camCode = "HRVCOL";
                    satCode = "MSG";
                } else if (d.lonWest > 28.00 && d.lonEast < 95.00 && d.latSouth > -40.00 && d.latNorth < 24.00) {
                    contR = "IND";
                    camCode = "HRVCOL";
                    satCode = "MSG";
                } else if (d.lonWest > 80.00 && d.lonEast < 116.00 && d.latSouth > 24.00 && d.latNorth < 54.00) {
                    contR = "HIM";
                    camCode = "CHI";
                    satCode = "RED";
                } else if (d.lonWest > 80.00 && d.lonEast < 116.00 && d.latSouth > 0.00 && d.latNorth < 30.00) {
                    contR = "HIM";
                    camCode = "THL";
                    satCode = "RED";
                } else if (d.lonWest > 80.00 && d.lonEast < 116.00 && d.latSouth > -24.00 && d.latNorth < 6.00) {
                    contR = "HIM";
                    camCode = "SGP";
                    satCode = "RED";
                } else if (d.lonWest > 110.00 && d.lonEast < 150.00 && d.latSouth > 24.00 && d.latNorth < 54.00) {
                    contR = "HIM";
                    camCode = "JPN";
                    satCode = "RED";
                } else if (d.lonWest > 110.00 && d.lonEast < 150.00 && d.latSouth > 0.00 && d.latNorth < 30.00) {
                    contR = "HIM";
                    camCode = "PHIL";
                    satCode = "RED";
                } else if (d.lonWest > 110.00 && d.lonEast < 150.00 && d.latSouth > -24.00 && d.latNorth < 6.00) {
                    contR = "HIM";
                    camCode = "NAU";
                    satCode = "RED";
                } else if (d.lonWest > 110.00 && d.lonEast < 150.00 && d.latSouth > -48.00 && d.latNorth < -18.00) {
                    contR = "HIM";
                    camCode = "SAU";
                    satCode = "RED";
                } else if (d.lonWest > 144.00 && d.lonEast < 184.00 && d.latSouth > 24.00 && d.latNorth < 60.00) {
                    contR = "HIM";
                    camCode = "KAM";
                    satCode = "RED";
                } else if (d.lonWest > 144.00 && d.lonEast < 184.00 && d.latSouth > 0.00 && d.latNorth < 30.00) {
                    contR = "HIM";
                    camCode = "MHI";
                    satCode = "RED";
                } else if (d.lonWest > 144.00 && d.lonEast < 184.00 && d.latSouth > -24.00 && d.latNorth < 6.00) {
                    contR = "HIM";
                    camCode = "NCL";
                    satCode = "RED";
                } else if (d.lonWest > 144.00 && d.lonEast < 184.00 && d.latSouth > -48.00 && d.latNorth < -18.00) {
                    contR = "HIM";
                    camCode = "NZL";
                    satCode = "RED";
                } else if (d.lonWest > 87.50 && d.lonEast < 186.00 && d.latSouth > -15.00 && d.latNorth < 54.00) {
                    contR = "HIM";
                    camCode = "NORTH";
                    satCode = "RGB";
                } else if (d.lonWest > 111.00 && d.lonEast < 186.00 && d.latSouth > -48.00 && d.latNorth < -8.00) {
                    contR = "HIM";
                    camCode = "SOUTH";
                    satCode = "RGB";
                } else if (d.lonWest > -95.0 && d.lonEast < -65.95 && d.latSouth > 30.00 && d.latNorth < 49.93) {
                    contR = "GOES16";
                    camCode = "CONUS";
                    satCode = "RGBA";
                } else if (d.lonWest > -126.05 && d.lonEast < -94.00 && d.latSouth > 30.00 && d.latNorth < 49.87) {
                    contR = "GOES16";
                    camCode = "CONUS";
                    satCode = "RGBB";
                } else if (d.lonWest > -117.04 && d.lonEast < -94.00 && d.latSouth > 14.04 && d.latNorth < 32.00) {
                    contR = "GOES16";
                    camCode = "CONUS";
                    satCode = "RGBC";
                } else if (d.lonWest > -95.0 && d.lonEast < -64.95 && d.latSouth > 14.04 && d.latNorth < 32.00) {
                    contR = "GOES16";
                    camCode = "CONUS";
                    satCode = "RGBD";
                } else if ((d.lonWest > -126.00 && d.lonEast < -58.95 && d.latSouth > 32.00 && d.latNorth < 50.43) || (d.lonWest > -119.00 && d.lonEast < -62.00 && d.latSouth > 14.06 && d.latNorth < 32.00) || (d.lonWest > -119.00 && d.lonEast < -58.95 && d.latSouth > 14.06 && d.latNorth < 50.43)) {
                    contR = "GOES16";
                    camCode = "CONUS";
                    satCode = "RGB";
                } else if (d.lonWest > -78.0 && d.lonEast < -5.00 && d.latSouth > 45.00 && d.latNorth < 80.00) {
                    contR = "GOES16EK";
                    camCode = "CANEAST";
                    satCode = "VIS";
                } else if (d.lonWest > -146.0 && d.lonEast < -72.00 && d.latSouth > 45.00 && d.latNorth < 80.00) {
                    contR = "GOES16EK";
                    camCode = "CANWEST";
                    satCode = "VIS";
                } else if (d.lonWest > -151.00 && d.lonEast < -96.666 && d.latSouth > 14.00 && d.latNorth < 51.00) {
                    contR = "GOES16EK";
                    camCode = "USWEST";
                    satCode = "VIS";
                } else if (d.lonWest > -102.666 && d.lonEast < -48.333 && d.latSouth > 14.00 && d.latNorth < 51.00) {
                    contR = "GOES16EK";
                    camCode = "USCENTER";
                    satCode = "VIS";
                } else if (d.lonWest > -54.333 && d.lonEast < 0.00 && d.latSouth > 14.00 && d.latNorth < 51.00) {
                    contR = "GOES16EK";
                    camCode = "USEAST";
                    satCode = "VIS";
                } else if (d.lonWest > -151.0 && d.lonEast < -116.00 && d.latSouth > -10.00 && d.latNorth < 20.00) {
                    contR = "GOES16EK";
                    camCode = "NCEN1";
                    satCode = "VIS";
                } else if (d.lonWest > -122.0 && d.lonEast < -87.00 && d.latSouth > -10.00 && d.latNorth < 20.00) {
                    contR = "GOES16EK";
                    camCode = "NCEN2";
                    satCode = "VIS";
                } else if (d.lonWest > -93.00 && d.lonEast < -58.00 && d.latSouth > -10.00 && d.latNorth < 20.00) {
                    contR = "GOES16EK";
                    camCode = "NCEN3";
                    satCode = "VIS";
                } else if (d.lonWest > -64.00 && d.lonEast < -29.00 && d.latSouth > -10.00 && d.latNorth < 20.00) {
                    contR = "GOES16EK";
                    camCode = "NCEN4";
                    satCode = "VIS";
                } else if (d.lonWest > -35.0 && d.lonEast < -14.00 && d.latSouth > -10.00 && d.latNorth < 20.00) {
                    contR = "GOES16EK";
                    camCode = "NCEN5";
                    satCode = "VIS";
                } else if (d.lonWest > -151.0 && d.lonEast < -116.00 && d.latSouth > -34.00 && d.latNorth < -4.00) {
                    contR = "GOES16EK";
                    camCode = "SCEN1";
                    satCode = "VIS";
                } else if (d.lonWest > -122.0 && d.lonEast < -87.00 && d.latSouth > -34.00 && d.latNorth < -4.00) {
                    contR = "GOES16EK";
                    camCode = "SCEN2";
                    satCode = "VIS";
                } else if (d.lonWest > -93.00 && d.lonEast < -58.00 && d.latSouth > -34.00 && d.latNorth < -4.00) {
                    contR = "GOES16EK";
                    camCode = "SCEN3";
                    satCode = "VIS";
                } else if (d.lonWest > -64.00 && d.lonEast < -29.00 && d.latSouth > -34.00 && d.latNorth < -4.00) {
                    contR = "GOES16EK";
                    camCode = "SCEN4";
                    satCode = "VIS";
                } else if (d.lonWest > -35.0 && d.lonEast < 0.00 && d.latSouth > -34.00 && d.latNorth < -4.00) {
                    contR = "GOES16EK";
                    camCode = "SCEN5";
                    satCode = "VIS";
                } else if (d.lonWest > -151.00 && d.lonEast < -96.666 && d.latSouth > -65.00 && d.latNorth < -28.00) {
                    contR = "GOES16EK";
                    camCode = "SAWEST";
                    satCode = "VIS";
                } else if (d.lonWest > -102.666 && d.lonEast < -48.333 && d.latSouth > -65.00 && d.latNorth < -28.00) {
                    contR = "GOES16EK";
                    camCode = "SACENTER";
                    satCode = "VIS";
                } else if (d.lonWest > -54.333 && d.lonEast < 0.00 && d.latSouth > -65.00 && d.latNorth < -28.00) {
                    contR = "GOES16EK";
                    camCode = "SAEAST";
                    satCode = "VIS";
                } else if (d.lonWest > -115.50 && d.lonEast < -35.50 && d.latSouth > -80.00 && d.latNorth < -59.00) {
                    contR = "GOES16EK";
                    camCode = "SOCEAN";
                    satCode = "VIS";
                } else if (d.lonWest > 60.00 && d.lonEast < 220.00 && d.latSouth > -89.00 && d.latNorth < 89.00) {
                    contR = "HIM";
                    camCode = "WORLDPLATE";
                    satCode = "RGB";
                } else if (d.lonWest > -75.00 && d.lonEast < 78.00 && d.latSouth > -89.00 && d.latNorth < 89.00) {
                    if (!(d.centerLat < 28)) camCode = "HRVCOL";
                    satCode = "MSG";
                    contR = "WO1";
                } else if (d.lonWest > -35.00 && d.lonEast < 118.00 && d.latSouth > -89.00 && d.latNorth < 89.00) {
                    contR = "WO2";
                    camCode = "HRVCOL";
                    satCode = "MSG";
                } else if (d.lonWest > -155.00 && d.lonEast < 0.50 && d.latSouth > -89.00 && d.latNorth < 89.00) {
                    contR = "GOES16EK";
                    camCode = "WORLD";
                    satCode = "VIS";
                } else if (d.centerLon > -160.00 && d.centerLon < -120.00 && d.centerLat > -10.00 && d.centerLat < 40.00) {
                    // The only satellite region test on the view centre rather than the whole box,
                    // so a view too wide for every box above can still match here.
                    contR = "GOESWEST2";
                    camCode = "";
                    satCode = "COLWORLD";
                } else {
                    // No region found: contR stays empty, so product is cleared below and the call
                    // ends at the empty-product check.
                    contR = "";
                    camCode = "HRVCOL";
                    satCode = "MSG";
                }

                // The product is region_camera_satellite, or region_satellite when the camera code
                // is empty; the first box, for example, yields "EU_HRVCOL_RSS".
                if (!contR.equals("")) {
                    if (camCode.equals("")) {
                        d.product = contR + "_" + satCode;
                    } else {
                        d.product = contR + "_" + camCode + "_" + satCode;
                    }
                    // An RSS product gets a companion overlay with MSG in place of RSS, and the
                    // CONUS camera one ending in _02; other regions get none.
                    if (satCode.equals("RSS")) {
                        d.overlayProduct = contR + "_" + camCode + "_MSG";
                    } else if (camCode.equals("CONUS")) {
                        d.overlayProduct = contR + "_" + camCode + "_02";
                    } else d.overlayProduct = "";
                    Log.v(logTag, "Choosing " + d.product + " " + d.overlayProduct);
                } else d.product = "";
            } else if (!d.imageType.equals("radar") && !d.imageType.equals("sat")) {
                d.forecastProduct = "ECMWF_01";
                d.product = "ECMWF_01";
                d.subtype = d.imageType;
                if (d.subtype.startsWith("SIGWAVE")) {
                    d.forecastProduct = "ECMWF_WAVE";
                    d.product = "ECMWF_WAVE";
                } else if (d.subtype.startsWith("PROBT") || d.subtype.startsWith("EFI") || d.subtype.startsWith("RRPROB")) {
                    d.forecastProduct = "ECMWF_A1Y";
                    d.product = "ECMWF_A1Y";
                } else if (d.subtype.startsWith("AOT") || d.subtype.startsWith("MASSDEN") || d.subtype.startsWith("TCCO") || d.subtype.startsWith("TCNO")) {
                    d.forecastProduct = "ECMWF_CAMS";
                    d.product = "ECMWF_CAMS";
                } else if (d.subtype.startsWith("ENSEMBLE_TRACK")) {
                    d.product = d.subtype;
                    d.forecastProduct = "ENSEMBLE_TRACK";
                }
                d.live = true;
            }
        }
        // An empty product ends the call here except for radar, which falls through to the tile
        // math and then to the symbol and PM10 refresh below.
        if (d.product.equals("") && !d.imageType.equals("radar")) {
            Log.e("PflotshMeta", "Something is wrong with imageType: " + d.imageType + " ; Outside of any range");
            return;
        }
        // Column and row of the tile holding the north-west corner, on aDist-degree squares
        // counted from longitude -180 and latitude 90; each offset is how far into that tile the
        // view starts, as a fraction. Example: aDist 5.625 and lonWest 7.0 give column 33, tile
        // edge 5.625 and offset 0.244.
        d.tileXStart = (int) ((180 + d.lonWest) / aDist);
        double tileLon = d.tileXStart * aDist - 180;
        // view crosses the date line
        if (d.lonEast < tileLon) tileLon -= 360;
        d.tileOffsetX = (d.lonWest - tileLon) / aDist;

        // Rows count down from latitude 90 with the same degree size used for columns.
        d.tileYStart = (int) ((90 - d.latNorth) / aDist);
        double tileLat = 90 - d.tileYStart * aDist;
        d.tileOffsetY = (tileLat - d.latNorth) / aDist;
        // Adding one tile before truncation counts the partly covered last tile: from tile edge
        // 5.625 to lonEast 17.0 with aDist 5.625 gives (11.375 + 5.625) / 5.625, truncated to 3
        // columns.
        d.columnCount = (int) ((d.lonEast - tileLon + aDist) / aDist);
        d.rowCount = (int) ((tileLat - d.latSouth + aDist) / aDist);
        // Ratio of the view span to the span of width / 512 tiles. With width 1024, a 10-degree
        // span and aDist 5.625 it is 10 / 11.25 = 0.89.
        d.scaleX = lonSpan / (d.width / 512.0 * aDist);
        d.scaleY = latSpan / (d.height / 512.0 * aDist);

        // changed forces a new metadata request. It is set when no time was given, or when
        // metadata is loaded and the time key differs from the key last recorded; the time key is
        // the forecast time formatted by formatPath.
        boolean changed = false;
        if (d.tForecast == null) {
            d.tForecast = Calendar.getInstance();
            changed = true;
        }
        String metadataKey = DataListener.formatPath(d.tForecast, 10);
        if ((forecastMetadata != null) && !metadataKey.equals(lastMetadataKey) || changed) changed = true;

        if (!d.product.equals("")) {
            // A new product, subtype or key restarts metadata. forecastMetadata is cleared before
            // each request, so until it is set again hoursIntoFuture returns 0 and getHourStep
            // falls back to its defaults. The call returns before any URL is built.
            if (!currentProduct.equals(d.product) || (d.subtype != null && !d.subtype.equals(currentImageSubtype)) || changed) {
                currentProduct = d.product;
                currentImageSubtype = d.subtype;
                // These two prefixes use a per-subtype series. maxDbz mode, and live layers other
                // than ensemble tracks, use a series keyed by model, subtype and time. All others
                // use a series per product.
                if (d.product.startsWith("RADARPR") || d.product.startsWith("WRF_GER_MESO/WIWWsfc2")) {
                    forecastMetadata = null;
                    d.requestMetadata("metaData", "https://api.kachelmannwetter.com/v01/metadata/timeseriesparam/" + d.subtype);
                    lastMetadataKey = metadataKey;
                } else if ((d.activity != null && d.activity.maxDbzMode) || (d.live && !d.subtype.startsWith("ENSEMBLE_TRACK"))) {
                    forecastMetadata = null;
                    d.requestMetadata("fumetaData", "https://api.kachelmannwetter.com/v01/metadata/modeltimeseries/" + d.forecastProduct + "/" + d.subtype + "/" + metadataKey);
                    lastMetadataKey = metadataKey;
                } else {
                    forecastMetadata = null;
                    d.requestMetadata("metaData", d.metadataUrl + d.product);
                    lastMetadataKey = metadataKey;
                }
                return;
            }
        }
        // With no product only the observation symbol and PM10 overlays are refreshed, and only
        // for the latest frame, where frameIndex equals historyCount.
        if (d.product.equals("")) {
            if (d.activity != null && d.frameIndex == d.activity.historyCount) {
                updateSymbolLayer(d);
                updatePm10Layer(d);
            }
            return;
        }
        // Reached only when nothing changed since the last request: image URLs are built, then
        // storm layers are updated unless d.hail is set, and the key is stored for the next
        // comparison.
        d.buildImageUrls();
        if (!d.hail) updateStormLayers(d);
        lastMetadataKey = metadataKey;
    }

    /**
     * Time key of the last metadata request or URL build; selectLayer compares it with the new key
     * to detect a change of time.
     */
    private static String lastMetadataKey = "";

    /**
     * Bounds are whole degrees, with north and east rounded up and south and west truncated toward
     * zero. A future forecast time uses the current hour with minutes cleared; otherwise the
     * forecast time itself is used, and layerTime then refers to d.tForecast. The layer reloads only
     * when its URL changed.
     */
    public static void updatePm10Layer(DataListener d) {
        int latTo = (int) ((d.latNorth + 0.9999));
        int latFrom = (int) (d.latSouth);
        int lonTo = (int) ((d.lonEast + 0.9999));
        int lonFrom = (int) (d.lonWest);
        Calendar layerTime = new GregorianCalendar();
        if(d.tForecast.after(layerTime)) {
            layerTime.set(Calendar.MINUTE, 0);
        }
        else {
            layerTime = d.tForecast;
        }
        String url = d.apiBaseUrl + "layer/AIRPOL/PM10/" + DataListener.formatLayerTime(layerTime) + "/wms2/" + lonFrom + "/" + latFrom + "/" + lonTo + "/" + latTo+"/600/800";
        // Comparing with the stored URL skips the reload while the view stays in the same
        // whole-degree box and the same layer time; a null stored URL always differs, so the first
        // call loads.
        if (!url.equals(d.pm10LayerUrl)) {
            d.airPollution = null;
            d.pm10LayerUrl = url;
            d.loadAirPollution(url);
        }
    }

    /**
     * Builds the observation symbol URL with the same whole-degree bounds and time choice as
     * updatePm10Layer: a future frame uses the current hour with minutes cleared, and any other
     * frame uses d.tForecast itself. Measurements reload only when that URL changed. d.tForecast
     * must be set.
     */
    public static void updateSymbolLayer(DataListener d) {
        int latTo = (int) ((d.latNorth + 0.9999));
        int latFrom = (int) (d.latSouth);
        int lonTo = (int) ((d.lonEast + 0.9999));
        int lonFrom = (int) (d.lonWest);
        Calendar layerTime = new GregorianCalendar();
        if(d.tForecast.after(layerTime)) {
            layerTime.set(Calendar.MINUTE, 0);
        }
        else {
            layerTime = d.tForecast;
        }
        String url = d.apiBaseUrl + "layer/OBSAPP/SYMBOLMULTI/" + DataListener.formatLayerTime(layerTime) + "/wms2/" + lonFrom + "/" + latFrom + "/" + lonTo + "/" + latTo;
        if (!url.equals(d.symbolLayerUrl)) {
            d.measurements = null;
            d.symbolLayerUrl = url;
            d.loadMeasurements(url);
        }
    }

    /**
     * Read by the temperature, length, precipitation and snowfall formatters; true keeps metric
     * labels and false switches them to imperial.
     */
    public static boolean metricUnits = true;
    /**
     * Set by the first menuItems call and not changed after it anywhere in this class; selectLayer
     * and buildForecastImageUrls call equals on it, so they throw if no menu was requested first.
     */
    public static String rootMenu = null;

    // menu entries come in pairs: label key followed by layer code or sub menu name
    public static String[] menuItems(String menu) {
        // The first menu ever requested becomes the root, even when that first request is for a
        // sub menu.
        if (rootMenu == null) {
            rootMenu = menu;
        }
        // Labels sit at even positions and codes at odd ones; a code starting with "menu" names a
        // nested menu that the search methods descend into. An unknown name returns null.
        if ("sail".equals(menu)) {
            return new String[]{"temperature", "TMP2m", "sigwetter", "WW_ECMWFinst", "taupunkt", "DPT2m", "visibility",
                    "VIS2m", "luftdruck", "PRMSLmsl", "wind", "meanwind", "boeen", "GUST10m3h6heuro",
                    "niederschlagakku", "TOTPREC", "wave", "SIGWAVEHGT", "watertemp", "TMPWATeuro", "ice", "FRACICE",
                    "observation", "observations"};
        }
        if ("superhd".equals(menu)) {
            return new String[]{"temperature", "TMP2m", "TMPWATwrf", "TMPWATwrf", "tempground", "Tsfcwrf",
                    "nullgradgrenze", "HGT0deg2", "sigwetter", "WIWWsfc2", "DickeWolkenSignifikant", "combi2",
                    "DickeWolkenSignifikantSun", "combi4", "precip1h", "prec01wrfalps", "niederschlagakku", "TOTPREC",
                    "maxdbz", "maxDBZ", "DickeWolkenNiederschlag", "combi1", "sunminutes", "sunminutes", "luftdruck",
                    "PRMSLmsl", "wind", "meanwind", "boeen", "GUST10m", "snowprec01wrf", "snowprec01wrf", "snowheight",
                    "SNODsfc", "schneefallgrenze", "HGTsnowfall", "humidity", "RH2m", "taupunkt", "DPT2m",
                    "Feuchtkugel", "TW2m", "POLLUTEINDEX", "POLLUTEINDEX", "Blitzrate", "LFrate", "visibility",
                    "VIS2mwrf", "clouds", "LMCDCsfc100", "cloudstot", "TCDCsfc100", "clouds3", "HCDCsfc100", "clouds2",
                    "MCDCsfc100", "clouds1", "LCDCsfc100", "PollenGras", "POLLENm1", "PollenRoggen", "POLLENm2",
                    "PollenAmbrosia", "POLLENm3", "PollenBeifuss", "POLLENm4", "PollenBirke", "POLLENm5", "PollenHasel",
                    "POLLENm6", "PollenErle", "POLLENm7", "PollenEsche", "POLLENm8", "observation", "observations"};
        }
        if ("beach".equals(menu)) {
            return new String[]{"temperature", "TMP2m", "watertemp", "TMPWATeuro", "sunminutes", "SUNSDecmwf1h",
                    "DickeWolkenSignifikantSun", "combi4", "wave", "SIGWAVEHGT", "wind", "meanwind", "boeen",
                    "GUST10m3h6heuro", "clouds", "LMCDCsfc100", "basedbz", "baseDBZ", "sigwetter", "WW_ECMWFinst",
                    "taupunkt", "DPT2m", "humidity", "RH2m", "aerosol", "AOTtotal", "observation", "observations"};
        }
        if ("fly".equals(menu)) {
            return new String[]{"luftdruck", "PRMSLmsl", "wind", "meanwind", "boeen", "GUST10m3h6heuro", "wind100m",
                    "jkwind100m", "wind925hpa", "wind925gfs", "wind850hpa", "wind850gfs", "wind700hpa", "wind700gfs",
                    "wind500hpa", "wind500gfs", "wind300hpa", "wind300gfs", "observation", "observations"};
        }
        if ("tropical".equals(menu)) {
            return new String[]{"luftdruck", "PRMSLmsl", "tropicaldepression", "PROBTD", "tropicalstorm", "PROBTS",
                    "tropicalwhirl", "PROBTC", "whirltracks", "ENSEMBLE_TRACK", "satellite", "sat", "satirsimulation",
                    "SatIR10p8", "wave", "SIGWAVEHGT", "watertemp", "TMPWATeuro", "observation", "observations"};
        }
        if ("pflotshstorm".equals(menu)) {
            return new String[]{"showLightning", "radar", "radarmerged", "radarmerged", "showHail", "hail",
                    "showdoppler", "RADARPR", "showlivehd", "WRF_GER_MESO/WIWWsfc2", "satellite", "sat", "observation",
                    "observations"};
        }
        // This root lists only sub menus plus observations, so a search starting here must go down
        // one or two levels to reach layer codes.
        if ("ecmwf".equals(menu)) {
            return new String[]{"menu_misc", "menu_misc", "menu_temperatures", "menu_temperatures", "menu_rain_snow",
                    "menu_rain_snow", "menu_wind", "menu_wind", "menu_sea", "menu_sea", "menu_storm", "menu_storm",
                    "menu_pollution", "menu_pollution", "menu_airlevels", "menu_airlevels", "observation",
                    "observations"};
        }
        if ("menu_misc".equals(menu)) {
            return new String[]{"sigwetter", "WW_ECMWFinst", "DickeWolkenSignifikant", "combi2", "sunminutes",
                    "SUNSDecmwf1h", "DickeWolkenSignifikantSun", "combi4", "clouds", "LMCDCsfc100", "clouds1",
                    "LCDCsfc100", "clouds2", "MCDCsfc100", "clouds3", "HCDCsfc100", "cloudstot", "TCDCsfc100",
                    "satirsimulation", "SatIR10p8", "satwv300hpa", "SatWV6p3", "visibility", "VIS2m", "humidity",
                    "RH2m", "taupunkt", "DPT2m"};
        }
        if ("menu_temperatures".equals(menu)) {
            return new String[]{"temperature", "TMP2m", "maxtemperature", "TMAX2m", "mintemperature", "TMIN2m",
                    "tempground", "Tsfceuro", "nullgradgrenze", "HGT0deg2", "watertemp", "TMPWATeuro", "lowtemp",
                    "EFITMIN", "hightemp", "EFITMAX", "senswarmth", "SHTFLavesfc3h", "latentwarmth", "LHTFLavesfc3h"};
        }
        if ("menu_rain_snow".equals(menu)) {
            return new String[]{"basedbz", "baseDBZ", "niederschlag1h", "TOTPREC1h", "niederschlag3h", "TOTPREC3h",
                    "niederschlag6h", "TOTPREC6h", "niederschlag24h", "TOTPREC24h", "niederschlagakku", "TOTPREC",
                    "niederschlagextrem", "EFIRR", "snowheight", "SNODsfc", "accusnow", "SNOLsfc", "schneefallgrenze",
                    "HGTsnowfall", "precprob1", "RRPROB1", "precprob10", "RRPROB10", "precprob20", "RRPROB20"};
        }
        if ("menu_wind".equals(menu)) {
            return new String[]{"wind", "meanwind", "boeen", "GUST10m3h6heuro", "wind100m", "jkwind100m", "wind925hpa",
                    "wind925gfs", "wind850hpa", "wind850gfs", "wind700hpa", "wind700gfs", "wind500hpa", "wind500gfs",
                    "wind300hpa", "wind300gfs", "boenextrem", "EFIGUST"};
        }
        if ("menu_sea".equals(menu)) {
            return new String[]{"watertemp", "TMPWATeuro", "wave", "SIGWAVEHGT", "ice", "FRACICE"};
        }
        if ("menu_storm".equals(menu)) {
            return new String[]{"basedbz", "baseDBZ", "vertwind1", "LLSsfc850", "vertwind6", "DLSsfc500",
                    "Blitzdichte3", "Lightning01", "BlitzdichteInst", "Lightning02", "storm", "CAPEsfc", "storm1",
                    "CINsfc", "atmowasser", "PWATclm", "kindex", "KX", "fireindex", "FFWI_ecmwf", "tropicaldepression",
                    "PROBTD", "tropicalstorm", "PROBTS", "tropicalwhirl", "PROBTC"};
        }
        if ("menu_pollution".equals(menu)) {
            return new String[]{"aerosol", "AOTtotal", "aerosoldust", "AOTdust", "aerosolcarbon", "AOTcarbon",
                    "aerosolorganic", "AOTorganic", "aerosolsalt", "AOTseasalt", "aerosolsulf", "AOTsulphate",
                    "carbonmono", "TCCOsfc", "nitrogen", "TCNO2sfc", "feinstaub10", "MASSDEN10sfc", "feinstaub25",
                    "MASSDEN25sfc"};
        }
        // Its entries lead to the per-level sub menus, giving the third menu level that
        // findLayerLabel searches.
        if ("menu_airlevels".equals(menu)) {
            return new String[]{"luftdruck", "PRMSLmsl", "luftdruckwind", "combi3", "luftdruckdiff", "PRMSLdiff3h",
                    "925 hPa", "menu_925hpa", "850 hPa", "menu_850hpa", "700 hPa", "menu_700hpa", "500 hPa",
                    "menu_500hpa", "300 hPa", "menu_300hpa"};
        }
        if ("menu_925hpa".equals(menu)) {
            return new String[]{"TMP925mb", "TMP925mb", "wind925hpa", "wind925gfs", "RH925", "RH925mb", "HGT925mb",
                    "HGT925mb", "vort925", "vort925"};
        }
        if ("menu_850hpa".equals(menu)) {
            return new String[]{"TMP850mb", "TMP850mb", "wind850hpa", "wind850gfs", "RH850", "RH850mb", "HGT850mb",
                    "HGT850mb", "vort850", "vort850"};
        }
        if ("menu_700hpa".equals(menu)) {
            return new String[]{"TMP700mb", "TMP700mb", "wind700hpa", "wind700gfs", "RH700", "RH700mb", "HGT700mb",
                    "HGT700mb", "vort700", "vort700"};
        }
        if ("menu_500hpa".equals(menu)) {
            return new String[]{"TMP500mb", "TMP500mb", "wind500hpa", "wind500gfs", "RH500", "RH500mb", "HGT500mb",
                    "HGT500mb", "vort500", "vort500"};
        }
        if ("menu_300hpa".equals(menu)) {
            return new String[]{"TMP300mb", "TMP300mb", "wind300hpa", "wind300gfs", "RH300", "RH300mb", "HGT300mb",
                    "HGT300mb", "vort300", "vort300"};
        }
        return null;
    }

    /**
     * Tests the first label, not the first code: when it starts with "menu" the result is fixed to
     * TMP2m, otherwise it is the first code. menu must be known, since a null array throws. For
     * example "sail" gives TMP2m from its first pair.
     */
    static String getFirstLayerCode(String menu) {
        String items[] = menuItems(menu);
        String code = items[0];
        if (code.startsWith("menu")) {
            menuItems(code);
            return "TMP2m";
        } else {
            return items[1];
        }
    }

    /**
     * Depth-first search of the codes at odd positions, up to three menu levels deep, that returns
     * the label just before the first match, or "not found". A code is checked before descending
     * into it, so a sub menu name can itself be found. Example: RH850mb from the root with sub
     * menus is found through menu_airlevels and menu_850hpa and gives "RH850".
     */
    static String findLayerLabel(String find, String inMenu) {
        String items[] = menuItems(inMenu);
        for (int i = 0; i < items.length; i++) {
            if (i % 2 == 0) continue;
            String code = items[i];
            if (code.equals(find)) return items[i - 1];
            if (code.startsWith("menu")) {
                String subItems[] = menuItems(code);
                for (int j = 0; j < subItems.length; j++) {
                    if (j % 2 == 0) continue;
                    String subCode = subItems[j];
                    if (subCode.equals(find)) return subItems[j - 1];
                    if (subCode.startsWith("menu")) {
                        String subSubItems[] = menuItems(subCode);
                        for (int k = 0; k < subSubItems.length; k++) {
                            if (k % 2 == 0) continue;
                            String subSubCode = subSubItems[k];
                            if (subSubCode.equals(find)) return subSubItems[k - 1];
                        }
                    }
                }
            }
        }
        return "not found";
    }

    // returns {entry index, sub menu entry index or -1}, {-1, -1} if not found
    static int[] findLayerPosition(String find, String inMenu) {
        // Searches only two levels, unlike findLayerLabel. For a sub menu code it scans that sub
        // menu first and then tests the code itself. Example: TMP2m from the root with sub menus
        // gives {1, 0}, since menu_temperatures is the second pair. A code found only on the third
        // level gives {-1, -1}.
        String items[] = menuItems(inMenu);
        int count = items.length / 2;
        for (int i = 0; i < count; i++) {
            String code = items[i * 2 + 1];
            if (code.startsWith("menu")) {
                String subItems[] = menuItems(code);
                int subCount = subItems.length / 2;
                for (int j = 0; j < subCount; j++) {
                    if (subItems[j * 2 + 1].equals(find)) return new int[]{i, j};
                }
            }
            if (code.equals(find)) return new int[]{i, -1};
        }
        return new int[]{-1, -1};
    }

    /**
     * Metres from l to the given point via Location.distanceTo, whose float result is widened to
     * double.
     */
    static double distanceMeters(Location l, double lat, double lng) {
        Location myLoc = new Location("");
        myLoc.setLatitude(lat);
        myLoc.setLongitude(lng);
        return l.distanceTo(myLoc);
    }

    /**
     * Finds the nearest table colour by squared RGB distance and turns its speed into text with a
     * direction word from the activity's resources; grey input returns null. Example: (0, 250, 0)
     * is nearest the entry with green 247 at distance 9, whose speed is -72, giving the
     * towards-radar text with "72 km/h".
     */
    public static String dopplerSpeedLabel(MapsActivity activity, int red,int green,int blue) {
        // The start value exceeds any possible sum, at most 3 * 255² = 195075, so the first entry
        // always becomes the first candidate.
        long dist, minDist = 999999999;
        int index = -1;
        if(red == green && green == blue) return null;
        int entries = dopplerColorTable.length / 4;
        for (int j = 0; j < entries; j++) {
            long dr = red - dopplerColorTable[j * 4 + 1];
            long dg = green - dopplerColorTable[j * 4 + 2];
            long db = blue - dopplerColorTable[j * 4 + 3];
            dist = dr * dr + dg * dg + db * db;
            if (dist < minDist) {
                minDist = dist;
                index = j * 4;
            }
        }
        // index stays -1 only when the table has no entries.
        if (index < 0) {
            Log.e(logTag, "Bad color value for doppler");
            return null;
        }
        // index points at the speed slot of the chosen entry. Ties keep the earlier entry, which
        // has the lower speed because the table is sorted by speed.
        int speed = dopplerColorTable[index];
        // Negative speeds use the towards-radar word and are printed as positive numbers; zero
        // prints without a direction word.
        if (speed > 0) return String.format("%s (%d km/h)", activity.getResourceString("awayfromradar"), speed);
        else if (speed < 0) return String.format("%s (%d km/h)", activity.getResourceString("towardsradar"), -speed);
        return "(0 km/h)";
    }

    // speed in km/h followed by its red, green and blue value
    static int[] dopplerColorTable = {
            -115, 107, 223, 241,
            -112, 125, 228, 239,
            -108, 142, 234, 237,
            -104, 159, 239, 235,
            -101, 177, 245, 234,
            -97, 194, 250, 232,
            -94, 206, 255, 225,
            -90, 166, 255, 182,
            -86, 126, 255, 138,
            -83, 86, 255, 95,
            -79, 46, 255, 51,
            -75, 7, 255, 7,
            -72, 0, 247, 0,
            -68, 0, 236, 0,
            -64, 0, 226, 0,
            -61, 0, 216, 0,
            -58, 0, 206, 0,
            -54, 0, 196, 0,
            -50, 0, 186, 0,
            -47, 0, 176, 0,
            -43, 0, 166, 0,
            -40, 0, 155, 0,
            -36, 0, 145, 0,
            -32, 0, 135, 0,
            -29, 0, 125, 0,
            -25, 0, 115, 0,
            -21, 0, 105, 0,
            -18, 50, 120, 50,
            -14, 64, 122, 64,
            -11, 77, 124, 77,
            -7, 90, 126, 90,
            -3, 103, 128, 103,
            0, 117, 130, 117,
            4, 129, 110, 119,
            7, 127, 97, 103,
            11, 125, 83, 88,
            14, 123, 70, 73,
            18, 121, 57, 58,
            22, 115, 0, 0,
            25, 129, 0, 0,
            29, 143, 0, 0,
            32, 157, 0, 0,
            36, 170, 0, 0,
            40, 184, 0, 0,
            43, 198, 0, 0,
            47, 212, 0, 0,
            50, 226, 0, 0,
            54, 240, 0, 0,
            58, 254, 0, 0,
            61, 255, 0, 54,
            65, 255, 0, 100,
            68, 255, 0, 146,
            72, 255, 0, 193,
            76, 255, 0, 240,
            79, 255, 53, 255,
            83, 255, 87, 255,
            86, 255, 121, 255,
            90, 255, 155, 255,
            94, 255, 189, 255,
            97, 255, 209, 243,
            101, 255, 206, 214,
            104, 255, 203, 184,
            108, 255, 200, 155,
            112, 255, 197, 126,
            115, 255, 195, 100
    };

}
