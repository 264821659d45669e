/*
 * Holds one coloured map polygon with its bounding box, colour and a legend text of the form "min
 * to max", and turns that legend into display text for a given field key. decodeLegend splits the
 * legend, picks a unit branch by testing the key against the is* predicates and name patterns in a
 * fixed order, and formats using the global WeatherHelper.metricUnits setting. getValue applies
 * the same unit choices to a single number. isBackground parses the same legend to classify the
 * polygon once and caches the result in polyType.
 */
package com.ralsaria.pflotsh.library_a;

import java.util.Arrays;
import java.util.Formatter;

public class Polygon {
    /**
     * The bounds start at the opposite ends of their ranges (north at the lowest latitude, east at
     * the lowest longitude), so these defaults describe an empty box rather than the whole globe.
     */
    public double north = -90.0;
    public double south = 90.0;
    public double east  = -180.0;
    public double west  = 180.0;
    public float red;
    public float green;
    public float blue;
    public String legend;
    public String rgb;
    public int polyType; // 0 - unknown,  1 - regular polygon,  2 - background polygon
    public float[] lat;
    public float[] lon;

    /**
     * Expects legend as two numbers joined by " to "; if that separator is absent the raw text is
     * returned prefixed by the key. Number parsing throws NumberFormatException on non-numeric
     * parts. Branches are tried top to bottom and the first match wins, so their order decides the
     * units of keys that match several tests.
     */
    public String decodeLegend(String key) {
        String[] nums = legend.split(" to ");
        boolean metric = WeatherHelper.metricUnits;
        if (nums.length > 1) {
            double min = Double.parseDouble(nums[0]);
            double max = Double.parseDouble(nums[1]);
            // Equal bounds become an open band with min -100, which the branches below detect with
            // tests such as min < -99, min < -1 or min < 0. For example, "5 to 5" for a wind key
            // yields "< " plus the formatted upper speed.
            if (min == max) {
                min = -100; // no minimum value;
            }
            StringBuilder sb = new StringBuilder();
            Formatter formatter = new Formatter(sb);
            // For example, "10 to 20" in imperial units gives 10*1.8+32 = 50 and 20*1.8+32 = 68,
            // shown as "50°  –  68° F".
            if (isTemperature(key)) {
                if (metric) formatter.format("%.0f°  –  %.0f° C", min, max);
                else formatter.format("%.0f°  –  %.0f° F", min*1.8 + 32, max*1.8 + 32);
            }
            else if (isSpeed(key)) {
                // The open-band threshold here is -1, so any min below -1 shows only the upper
                // speed.
                if (min < -1) {
                    formatter.format("< %s", WeatherHelper.formatWindSpeed(max, true));
                } else formatter.format("%s – %s", WeatherHelper.formatWindSpeed(min, false), WeatherHelper.formatWindSpeed(max, true));
            }
            else if (isAMSL(key)) {
                // Must stay ahead of the distance branch, because both AMSL keys also start with
                // "HGT" and would otherwise match isDistance.
                if (metric) formatter.format("%.0f m  –  %.0f m", min, max);
                else formatter.format("%.0f ft  –  %.0f ft", min*3.28084, max*3.28084);
            }
            else if (isDistance(key)) {
                if (min < -99) {
                    if (metric) formatter.format("< %.0f km", max / 1000.0);
                    else formatter.format("< %.1f mi", max * 0.000621371);
                } else if (max > 3000 && !key.endsWith("mb")) {
                    if (metric) formatter.format("%.0f - %.0f km", min / 1000.0, max / 1000.0);
                    else formatter.format("%.1f - %.1f mi", min * 0.000621371, max * 0.000621371);
                } else {
                    if (metric) formatter.format("%.0f - %.0f m", min, max);
                    else formatter.format("%.0f - %.0f ft", min*3.28084, max*3.28084);
                }
            }
            else if (key.equals("SIGWAVEHGT")) {
                if (min < -99) {
                    if (metric) formatter.format("< %.1f m", max);
                    else formatter.format("< %.0f ft", max*3.28084);
                } else {
                    // Metric wave bands with an upper bound below 5 keep one decimal; larger bands
                    // are rounded to whole metres.
                    if (max < 5) {
                        if (metric) formatter.format("%.1f - %.1f m", min, max);
                        else formatter.format("%.0f - %.0f ft", min*3.28084, max*3.28084);
                    } else {
                        if (metric) formatter.format("%.0f - %.0f m", min, max);
                        else formatter.format("%.0f - %.0f ft", min*3.28084, max*3.28084);
                    }
                }
            }
            else if (key.startsWith("TOTPREC")) {
                if (min < -99) { //  to max  --> special case for rain rate
                    if (metric) formatter.format("< %.1f mm", max);
                    else formatter.format("< %.2f in/h", max/25.4);
                } else {
                    // Metric shows millimetres, while imperial divides by 25.4 and labels the
                    // result in/h.
                    if (metric) formatter.format("%.1f -  %.1f mm", min, max);
                    else formatter.format("%.2f -  %.2f in/h", min/25.4, max/25.4);
                }
            }
            else if ("maxDBZ".equals(key)) {
                if (min < -99) { //  to max  --> special case for rain rate
                    // The upper bound is cast to int and used as an index into the rain-rate
                    // lookup, so fractional legend values are truncated first.
                    formatter.format("~ %s", WeatherHelper.formatPrecipRate(WeatherHelper.indexToRainRate("ICON_D2", key, (int) max), true));
                } else {
                    String s1, s2;
                    // Both bounds are formatted into the same StringBuilder, which is read and
                    // cleared in between so the second value does not append to the first.
                    if (metric) formatter.format("%.1f", WeatherHelper.indexToRainRate("ICON_D2", key, (int) min));
                    else formatter.format("%.2f", WeatherHelper.indexToRainRate("ICON_D2", key, (int) min) / 25.4f);
                    s1 = sb.toString();
                    sb.setLength(0); // clear
                    if (metric) formatter.format("%.1f", WeatherHelper.indexToRainRate("ICON_D2", key, (int) max));
                    else formatter.format("%.2f", WeatherHelper.indexToRainRate("ICON_D2", key, (int) max) / 25.4f);
                    s2 = sb.toString();
                    // Returns directly rather than through the shared return below; when both
                    // rates round to the same text the band shows as a single approximate value.
                    if (metric) return s2.equals(s1) ? "~ " + s1 + " mm/h" : s1 + " - " + s2 + " mm/h";
                    else return s2.equals(s1) ? "~ " + s1 + " in/h" : s1 + " - " + s2 + " in/h";
                }
            }
            else if (isIndex(key)) {
                // Index values are clamped to -1..1, except that max is clamped only for "EF"
                // keys. The lower clamp comes after the open-band test, so a band with no minimum
                // still shows only its upper bound.
                if (max > 1 && key.startsWith("EF")) max = 1;
                if (min > 1) min = 1;
                // With the clamps above, "1.5 to 2" for an "EF" key becomes min 1 and max 1 and is
                // shown as "< 1.0 ".
                if (min < -99 || min == max)
                    formatter.format("< %.1f ", max);
                else formatter.format("%.2f -  %.2f ", Math.max(min, -1), max);
            }
            else if (key.startsWith("MASSDEN")) {
                // In this and several following branches any negative min, including the -100 set
                // for equal bounds, is treated as an open band and only the upper bound is shown.
                if (min < 0) formatter.format("< %.0f µg/m³ ", max);
                else formatter.format("%.0f -  %.0f µg/m³ ", min, max);
            }
                else if (key.startsWith("PRMSLmsl") || key.equals("PRMSLdiff3h") || key.equals("combi3")) {
                if (min < 0) formatter.format("< %.0f hPa ", max);
                else formatter.format("%.0f -  %.0f hPa ", min, max);
            }
            else if (key.startsWith("CAPEsfc") || key.startsWith("CINsfc")) {
                if (min < 0) formatter.format("< %.0f J/kg ", max);
                else formatter.format("%.0f -  %.0f J/kg ", min, max);
            }
            else if (key.startsWith("baseDBZ")) {
                // Shares the rain-rate lookup under the "maxDBZ" name, and collapses to one
                // approximate value when both bounds map to the same rate.
                if (min < 0) formatter.format("~ %s", WeatherHelper.formatPrecipRate(WeatherHelper.indexToRainRate("ICON_D2", "maxDBZ", (int) max), true));
                else {
                    double minRate = WeatherHelper.indexToRainRate("ICON_D2", "maxDBZ", (int) min);
                    double maxRate = WeatherHelper.indexToRainRate("ICON_D2", "maxDBZ", (int) max);
                    if (minRate == maxRate) formatter.format("~ %s", WeatherHelper.formatPrecipRate(maxRate, true));
                    else formatter.format("%s - %s", WeatherHelper.formatPrecipRate(minRate, false), WeatherHelper.formatPrecipRate(maxRate, true));
                }
            }
            else if (isPercentage(key)) {
                if (max > 100) max = 100;  // maximum is 100 percent
                if (min < 0) formatter.format("< %.0f %% ", max);
                else {
                    // Bands whose upper bound is below 1 keep one decimal so small percentages do
                    // not round to "0 -  0".
                    if (max < 1) formatter.format("%.1f -  %.1f %% ", min, max);
                    else formatter.format("%.0f -  %.0f %% ", min, max);
                }
            }
            else if (key.equals("SNODsfc")) {
                // Length formatting is delegated to WeatherHelper.formatLength, with the units
                // flag set only for the upper bound.
                if (min < 0) formatter.format("~ %s", WeatherHelper.formatLength(max, true));
                else formatter.format("%s ~ %s", WeatherHelper.formatLength(min, false), WeatherHelper.formatLength(max, true));
            }
            else if (isMMHeight(key)) {
                if (min < 0) {
                    if (metric) {
                        // A metric open band reaching no higher than about 0.1 mm is shown as a
                        // strict upper bound; larger ones are shown as approximate values.
                        if (max < 0.101) formatter.format("< %.1f mm", max);
                        else formatter.format("~ %.1f mm", max );
                    } else formatter.format("~ %.1f in",  max  / 25.4);
                } else {
                    if (metric) formatter.format("%.1f mm  –  %.1f mm", min, max);
                    else formatter.format("%.1f in  –  %.1f in", min/25.4, max/25.4);
                }
            }
            else if (key.equals("LLSsfc850") || key.equals("DLSsfc500")) {
                if (min < 0) formatter.format("< %.0f kn ", max);
                else formatter.format("%.0f -  %.0f kn ", min, max);
            }
            else if (key.startsWith("TCNO2sfc") || key.startsWith("TCCOsfc")) {
                if (min < 0) formatter.format("< %.0f mg/m² ", max);
                else formatter.format("%.0f -  %.0f mg/m² ", min, max);
            }
            else if (key.startsWith("sunminutes")  || key.startsWith("SUNSDecmwf1h") || key.equals("combi4")) {
                // For "combi4" any band starting below 30, open bands included, produces empty
                // text.
                if (min < 30 && key.equals("combi4")) return ""; // special case for combi4
                // Values are minutes per hour, so the upper bound is clamped to 60.
                if (max > 60) max = 60;
                if (min < 0) formatter.format("< %.0f min/h ", max);
                else formatter.format("%.0f -  %.0f min/h ", min, max);
            }
            else if (key.startsWith("vort")) {
                if (min < 0) formatter.format("< %.0f 10^-5/s ", max);
                else formatter.format("%.0f -  %.0f 10^-5/s ", min, max);
            }
            else if (key.endsWith("Lavesfc3h")) {
                if (min < 0) formatter.format("< %.0f Wh/m² ", max);
                else formatter.format("%.0f -  %.0f Wh/m² ", min, max);
            }
            else if (key.startsWith("Lightning0")) {
                if (min < 0) {
                    // Imperial output multiplies by 0.386102, the number of square kilometres in
                    // one square mile, turning a per-km² density into a per-square-mile one.
                    if (metric) formatter.format("~ %.2f /km²/d", max);
                    else formatter.format("~ %.2f /sqm/d", max * 0.386102);
                }
                else {
                    if (metric) formatter.format("%.2f /km²/d  –  %.2f /km²/d", min, max);
                    else formatter.format("%.2f /sqm/d  –  %.2f /sqm/d", min * 0.386102, max * 0.386102);
                }
            }
            else if (key.startsWith("POLLEN")) {
                if (min < 0) formatter.format("<%.0f %%", max);
                else formatter.format("%.0f  –  %.0f %%", min, max);
            }
            else if (key.startsWith("LFrate")) {
                if (min < 0) {
                    if (metric) formatter.format("~ %.2f /km²/h", max);
                    else formatter.format("~ %.2f /sqm/h", max * 0.386102);
                } else {
                    if (metric) formatter.format("%.2f /km²/h  –  %.2f /km²/h", min, max);
                    else formatter.format("%.2f /sqm/h  –  %.2f /sqm/h", min * 0.386102, max * 0.386102);
                }
            }
            else {
                // Keys matching no branch still get a numeric band, with "???" in place of a unit.
                if (min < -99) formatter.format("< %.0f " + "???", max);
                else formatter.format("%.0f -  %.0f " + "???", min, max);
            }
            // The Formatter wrote into sb, so its contents are the finished text.
            return sb.toString();
        } else return key + ": " + legend;
    }


    /**
     * Shows temperature bands in Celsius and Fahrenheit together and wind bands in km/h, knots and
     * mph, ignoring the metric setting. Other keys with a valid band yield an empty string because
     * nothing is written to the builder.
     */
    public String decodeLegendOld(String key) {
        String[] nums = legend.split(" to ");
        if (nums.length > 1) {
            double min = Double.parseDouble(nums[0]);
            double max = Double.parseDouble(nums[1]);
            if (min == max) {
                min = -100; // no minimum value;
            }
            StringBuilder sb = new StringBuilder();
            Formatter formatter = new Formatter(sb);
            if ("TMP2m".equals(key) || "TMAX2m".equals(key) || "TMIN2m".equals(key)) {
                formatter.format("%.0f\u00B0  \u2013  %.0f\u00B0 C   (%.0f\u00B0  \u2013  %.0f\u00B0 F)",   min, max, min*1.8+32, max*1.8+32); // formatted legend
            }
            else if ("meanwind".equals(key) || "GUST10m3h6heuro".equals(key) || key.startsWith("wind") || "jkwind".equals(key)) {
                // For example, "20 to 40" gives 20*0.539957 ≈ 11 and 40*0.539957 ≈ 22 knots, and
                // 20*0.621371 ≈ 12 and 40*0.621371 ≈ 25 mph.
                if (min < -99) {
                    formatter.format("< %.0f km/h   (%.0f kts  %.0f mph)", max, max*0.539957, max*0.621371);
                } else {
                    formatter.format("%.0f \u2013 %.0f km/h   (%.0f \u2013 %.0f kts  %.0f \u2013 %.0f mph)", min, max, min*0.539957, max*0.539957, min*0.621371, max*0.621371);
                }

            }
            return sb.toString();
        } else return key + ": " + legend;
    }

    /**
     * Converts one raw value into the unit decodeLegend would show. dBZ, percentage and speed keys
     * are handled before the metric test, so they are converted in both unit systems; the speed
     * path parses the text from formatWindSpeed with its units flag off and throws if that text is
     * not a plain number. All other keys are returned unchanged in metric mode.
     */
    double getValue(double value, String key) {
        boolean metric = WeatherHelper.metricUnits;
        // Exact "maxDBZ" or any key starting with "baseDBZ" maps the truncated value through the
        // rain-rate lookup, divided by 25.4 for imperial.
        if (key.equals("maxDBZ") || key.startsWith("baseDBZ")) {
            if (metric) return WeatherHelper.indexToRainRate("ICON_D2", "maxDBZ", (int) value);
            else return WeatherHelper.indexToRainRate("ICON_D2", "maxDBZ", (int) value) / 25.4;
        }
        else if (isPercentage(key)) {
            // Percentages are clamped into 0..100.
            if (value > 100) return 100;
            else if (value < 0) return 0;
            else return value;
        }
        else if (isSpeed(key))   return Double.parseDouble(WeatherHelper.formatWindSpeed(value, false));
        else if (metric) return value;
        else if (isTemperature(key)) return value * 1.8+32;
        else if (isAMSL(key)) return value * 3.28084;
        else if (isDistance(key)) return value* 0.000621371;
        else if (key.equals("SIGWAVEHGT")) return value * 3.28084;
        else if (key.startsWith("TOTPREC")) return value / 25.4;
        else if (key.equals("SNODsfc")) return value / 2.54;
        else if (isMMHeight(key)) return value / 25.4;
        else return value;
    }

    /**
     * Computes polyType only while it is still 0 and then reuses it, so a later change of key does
     * not reclassify the polygon. A band is background when its upper bound is negligible; these
     * paths read nums[1], so the legend must contain " to " or an ArrayIndexOutOfBoundsException
     * is thrown.
     */
    public boolean isBackground(String key) {
        if (polyType == 0) {
            if (key.equals("maxDBZ") || key.equals("baseDBZ")) {
                String[] nums = legend.split(" to ");
                // Only the exact keys "maxDBZ" and "baseDBZ" come here, unlike decodeLegend, which
                // accepts any key starting with "baseDBZ"; background means the upper bound's rain
                // rate is below 0.01.
                if (WeatherHelper.indexToRainRate("ICON_D2", "maxDBZ", (int) Double.parseDouble(nums[1])) < 0.01) polyType = 2;
                else polyType = 1;
            }
            else if (isMMHeight(key) || key.equals("SNODsfc")) {
                String[] nums = legend.split(" to ");
                // For example, "0 to 0.1" for "SNOLsfc" has upper bound 0.1 < 0.11, so polyType
                // becomes 2.
                if (Double.parseDouble(nums[1]) < 0.11) polyType = 2;
                else polyType = 1;
            }
            else polyType = 1;
        }
        // Keys outside the two special groups were set to 1 above, so only those groups can be
        // background.
        return polyType == 2;
    }

    /**
     * Prefix tests here also catch longer names, for example any key beginning with "EFIGUST".
     */
    boolean isIndex(String key) {
        return  key.startsWith("AOT") || key.startsWith("EFITMIN") || key.startsWith("EFITMAX") || key.startsWith("EFIRR") || key.startsWith("EFIGUST") || key.equals("KX");
    }

    boolean isSpeed(String key) {
        return  (key.equals("meanwind") || key.equals("GUST10m3h6heuro") || key.startsWith("wind") || key.startsWith("jkwind") || key.startsWith("GUST10m"));
    }

    boolean isPercentage(String key) {
        return (key.startsWith("FRACICE") || key.startsWith("RH") || key.endsWith("Csfc100") || key.endsWith("POLLUTEINDEX") || key.equals("combi2") ||
                key.startsWith("PROBTD") || key.startsWith("PROBTS") || key.startsWith("PROBTC") || key.startsWith("RRPROB") || key.equals("FFWI_ecmwf"));
    }

    /**
     * "TOTPREC" is listed here, but decodeLegend and getValue test the "TOTPREC" prefix first, so
     * that key never reaches the millimetre-height branches there.
     */
    boolean isMMHeight(String key) {
        return (key.equals("SNOLsfc") || key.equals("PWATclm") || key.equals("prec01wrfalps") ||  key.equals("snowprec01wrf") || key.equals("TOTPREC") || key.equals("combi1"));
    }

    /**
     * Besides exact names, any key that starts with "TMP" and ends with "mb" counts as a
     * temperature.
     */
    boolean isTemperature(String key) {
        return ((key.equals("TMP2m") || key.equals("TMAX2m") || key.equals("TMIN2m") || key.equals("SatIR10p8")  || key.equals("DPT2m")) || key.equals("SatWV6p3") ||
         key.equals("Tsfceuro") || key.equals("Tsfcwrf") || (key.startsWith("TMP") && key.endsWith("mb")) || key.equals("TMPWATwrf") || key.equals("TW2m") || key.equals("TMPWATeuro"));
    }

    /**
     * Every "HGT" key qualifies, including the two AMSL keys, which is why callers test isAMSL
     * first.
     */
    boolean isDistance(String key) {
        return key.equals("VIS2m") || key.startsWith("VIS2mwrf") || key.startsWith("HGT");
    }

    boolean isAMSL(String key) {
        return (key.equals("HGT0deg2") ||  key.equals("HGTsnowfall"));
    }

    @Override
    public String toString() {
        // Lists bounds, colour, legend and coordinate arrays; rgb and polyType are not included.
        return "Polygon{" +
                "north=" + north +
                ", south=" + south +
                ", east=" + east +
                ", west=" + west +
                ", red=" + red +
                ", green=" + green +
                ", blue=" + blue +
                ", legend='" + legend + '\'' +
                ", lat=" + Arrays.toString(lat) +
                ", lon=" + Arrays.toString(lon) +
                '}';
    }
}
