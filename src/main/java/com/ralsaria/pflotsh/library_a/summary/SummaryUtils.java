/*
 * Turns per-model forecast arrays into an ordered list of SummaryTableItem rows, one per day
 * offset and row type, and hands that list to a SummaryDelegate. prepareSummaryView stores the
 * coordinates and delegate and asks DownloadManager for data. Results come back through
 * summariesReady for the SummaryValue format or summariesReadyV2 for the SummaryValue2 format.
 * Each run resets tableItems and the midnight reference now, and sends every model array through
 * computeSummary or computeSummaryV2, which write hourly codes into rows 0 to 2 of items found or
 * created by getItem. It then fills short gaps, drops empty items, inserts a HEADER before each
 * day and marks day 0 as shown. The started flag, shared with checkIfEverythingReady, stops a
 * second SummaryValue run from starting until the current one clears it.
 */
package com.ralsaria.pflotsh.library_a.summary;

import android.text.format.DateUtils;
import android.util.Log;

import com.ralsaria.pflotsh.library_a.DownloadManager;
import com.ralsaria.pflotsh.library_a.SummaryDelegate;
import com.ralsaria.pflotsh.library_a.WeatherHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Builds the rows of a forecast summary table from per-model values and passes them to the
 * SummaryDelegate delegate. There is one item per day and type, each with three rows of 24 hourly
 * codes.
 */
public class SummaryUtils
{
    static String TAG = "SummaryWidgetUtils";
    
    static private SummaryUtils instance;
    /**
     * Receives the finished list through notifyDataSetChanged at the end of every run; it is set
     * by prepareSummaryView and replaced by processSummaryValues.
     */
    public  SummaryDelegate summaryDelegate;
    public  PrecipitationProbability precipitationProbability;
    /**
     * Model arrays keyed by model name; processSummaryValues reads seven fixed keys, and any
     * missing key yields null, which computeSummary ignores.
     */
    public  HashMap<String,SummaryValue[]> summaryValues;
    /**
     * Rebuilt at the start of each run and kept ordered by day offset, then type ordinal, by
     * getItem's insertion position.
     */
    ArrayList<SummaryTableItem> tableItems;
    /**
     * Local midnight of today, set at the start of each run; every day offset is counted from it
     * by daysBetween.
     */
    Calendar now;
    /**
     * Stays -1 unless the four-argument prepareSummaryView sets it, and is passed unchanged to
     * notifyDataSetChanged.
     */
    public int appWidgetId = -1;

    /**
     * Used only by getItem to compute sunrise and sunset for each new item.
     */
    double latitude;
    double longitude;

    /**
     * Set by checkIfEverythingReady before a run and cleared at the end of both processing paths.
     */
    public boolean started = false;
    public boolean precipitationProbabilityReady = false;
    public boolean summaryValuesReady = false;

    /**
     * Starts a SummaryValue run as soon as summaryValues is non-null and no run is marked as
     * started. Being synchronized on this instance, two callbacks arriving together cannot both
     * see started as false. The nested processSummaryValues is also synchronized, which works
     * because Java monitors are reentrant. Only summaryValues is tested, so a run can begin before
     * precipitationProbability has arrived.
     */
    private synchronized void checkIfEverythingReady()
    {
        if (summaryValues != null)
        {
            if (!started)
            {
                started = true;
                processSummaryValues(summaryDelegate);
            }
        }
    }

    /**
     * Counts whole days from startDate to endDate, rounded down, after moving start by one hour
     * when exactly one instant is in daylight saving time in the default zone. Example: from local
     * midnight in winter to 10:00 two days later in summer, the real gap is 2 days 9 hours. Start
     * moves back an hour, giving 2 days 10 hours, which floors to 2. Division is in floating
     * point, so negative gaps floor toward minus infinity: an end one hour before start gives -1.
     */
    static public long daysBetween(Calendar startDate, Calendar endDate) {
        long end = endDate.getTimeInMillis();
        long start = startDate.getTimeInMillis();

        // compensate the hour gained or lost when only one date is in daylight saving time
        TimeZone tz = TimeZone.getDefault();
        boolean inDstStart = tz.inDaylightTime(new Date(start));
        boolean inDstEnd = tz.inDaylightTime(new Date(end));
        if (inDstStart && !inDstEnd) {
            start += DateUtils.HOUR_IN_MILLIS;
        } else if (inDstEnd && !inDstStart) {
            start -= DateUtils.HOUR_IN_MILLIS;
        }

        return (long) Math.floor((end - start) / (1000.0 * 60 * 60 * 24));
    }

    /**
     * Reads the seconds-precision pattern as UTC and returns a Calendar in the default zone
     * holding that instant. Because parse(String) need not consume the whole text, any suffix
     * after the seconds is ignored. On a parse failure the exception is logged and null is
     * returned.
     */
    static public Calendar getCalendarFromISOTimeStamp(String timestamp)
    {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try
        {
            cal.setTime(sdf.parse(timestamp));
            return cal;
        }
        catch (Exception e)
        {
            Log.e(TAG,e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Same as getCalendarFromISOTimeStamp except that the text must also carry the literal
     * "+00:00" after the seconds, or parsing fails and null is returned. Both compute methods pass
     * its result directly to daysBetween.
     */
    static public Calendar getCalendarFromTimeStamp(String timestamp)
    {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try
        {
            cal.setTime(sdf.parse(timestamp));
            return cal;
        }
        catch (Exception e)
        {
            Log.e(TAG,e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Converts one model's hourly SummaryValue array into codes. Each value writes into row
     * mapModel of the SUNCLOUD, SNOW, THUNDERSTORM, HUMIDITY, FOG and GUSTS items of its day.
     * Models 0 and 2 also fill empty HISTOGRAMS slots with temperature and dew point. Model 99
     * instead fills the three rows of HISTOGRAM_PROB with pop, pop1mm and pop10mm. Values whose
     * day offset from now is outside 0 to 7 are skipped, so at most eight days are produced.
     */
    public void computeSummary (SummaryValue[] vals,int model)
    {
        if (vals == null)
            return;

        // the mapped model is kept across values
        int mapModel = model;
        for (int i=0;i<vals.length;i++)
        {
            SummaryValue sv = vals[i];
            Calendar cal = getCalendarFromTimeStamp(sv.timestamp);
            int day = (int)daysBetween(now, cal);
            int hour = cal.get(Calendar.HOUR_OF_DAY);

            // The hour is read in the default zone after parsing as UTC, so each value lands in
            // the local hour slot of its local day.
            if (day >= 0 && day <= 7)
            {
                SummaryValue.Values values = sv.data;
                SimpleDateFormat df = new SimpleDateFormat("EE, dd. MMM", Locale.getDefault());

                String theDay = df.format(cal.getTime());
                SummaryTableItem item;

                if (model == 99)
                {
                    item = getItem(cal, day, theDay, SummaryTableItem.Type.HISTOGRAM_PROB);
                    item.setModelEnd(0, hour, 999);
                    item.setVal(0, hour, values.pop);
                    item.setVal(1, hour, values.pop1mm);
                    item.setVal(2, hour, values.pop10mm);
                }
                else
                {
                    item = getItem(cal, day, theDay, SummaryTableItem.Type.SUNCLOUD);
                    // Models 11 and 12 write into row 1 and model 13 into row 0, but only for
                    // hours later than getModelEnd of that row. Earlier hours are skipped with
                    // continue. Once a later hour is found, mapModel switches for the rest of the
                    // array, because it is not reset per value. Example: if model 11 meets hour 15
                    // on day 2 while getModelEnd(1) is 14, every later value, on any day, goes to
                    // row 1 without this check.
                    if (mapModel == 11)
                    {
                        if (hour <= item.getModelEnd(1))
                            continue;
                        else
                            mapModel = 1;
                    }
                    else if (mapModel == 12)
                    {
                        if (hour <= item.getModelEnd(1))
                            continue;
                        else
                            mapModel = 1;
                    }
                    else if (mapModel == 13)
                    {
                        if (hour <= item.getModelEnd(0))
                            continue;
                        else
                            mapModel = 0;
                    }

                    item.setModelEnd(mapModel, hour, model);

                    // A missing sun value starts at -1 so a daytime "sunshine" symbol can lift it
                    // to 0.66, the lower bound of code 1. Any remaining negative value is clamped
                    // to 0. Example: sun 0.3 with symbol "sunshine" and daynight "day" becomes
                    // 0.66 and gives code 1.
                    double sun = (values.sun != null) ? values.sun : -1.0;
                    if (sun < 0.66 && (values.weather_symbol != null) && (values.weather_symbol.equals("sunshine") && values.daynight.equals("day")))
                        sun = 0.66;
                    else if (sun < 0)
                        sun = 0.;

                    if (sun >= 0.90)
                        item.setVal(mapModel, hour, 2);
                    else if (sun >= 0.66)
                        item.setVal(mapModel, hour, 1);
                    else
                        item.setVal(mapModel, hour, 0);


                    // Low and medium cover are summed, so the total can exceed 100. From 160 up
                    // the code is always -4. The -3 and -2 steps replace only sun codes below 2,
                    // and -1 only code 0, so sunshine can outweigh moderate cover. Example: 70 +
                    // 40 = 110 with sun code 2 keeps 2. The "partlycloudy" branch is the
                    // exception: it sets -1 even over code 2.
                    double clouds = (values.clouds_low != null) ? values.clouds_low : 0.;
                    if (values.clouds_medium != null)
                        clouds += values.clouds_medium;

                    if (clouds >= 160)
                        item.setVal(mapModel, hour, -4);
                    else if (clouds >= 100 && item.getVal(mapModel, hour) < 2)
                        item.setVal(mapModel, hour, -3);
                    else if (clouds >= 60 && item.getVal(mapModel, hour) < 2)
                        item.setVal(mapModel, hour, -2);
                    else if (clouds >= 40 && item.getVal(mapModel, hour) < 1)
                        item.setVal(mapModel, hour, -1);
                    else if (values.weather_symbol != null && values.weather_symbol.equals("partlycloudy"))
                        item.setVal(mapModel, hour, -1);

                    // Takes the first available of the 1h, 3h and 6h amounts without scaling it to
                    // one hour. Codes 5 to 8 replace the sun or cloud code; below 0.1 that code
                    // stays. addPrec receives the amount for every hour, zero included.
                    double prec = 0;
                    if (values.precipitation1h != null)
                        prec = values.precipitation1h;
                    else if (values.precipitation3h != null)
                        prec = values.precipitation3h;
                    else if (values.precipitation6h != null)
                        prec = values.precipitation6h;

                    if (prec >= 25.0)
                        item.setVal(mapModel, hour, 8);
                    else if (prec >= 10.0)
                        item.setVal(mapModel, hour, 7);
                    else if (prec >= 1.0)
                        item.setVal(mapModel, hour, 6);
                    else if (prec >= 0.1)
                        item.setVal(mapModel, hour, 5);
                    item.addPrec(mapModel, prec);


                    // Same 1h, 3h, 6h fallback as precipitation; unlike the sun row, a code from 0
                    // to 4 is always written.
                    item = getItem(cal, day, theDay, SummaryTableItem.Type.SNOW);
                    item.setModelEnd(mapModel, hour, model);
                    double snow = 0;
                    if (values.snow1h != null)
                        snow = values.snow1h;
                    else if (values.snow3h != null)
                        snow = values.snow3h;
                    else if (values.snow6h != null)
                        snow = values.snow6h;

                    if (snow >= 5)
                        item.setVal(mapModel, hour, 4);
                    else if (snow >= 2)
                        item.setVal(mapModel, hour, 3);
                    else if (snow >= 1)
                        item.setVal(mapModel, hour, 2);
                    else if (snow >= 0.1)
                        item.setVal(mapModel, hour, 1);
                    else
                        item.setVal(mapModel, hour, 0);

                    item = getItem(cal, day, theDay, SummaryTableItem.Type.THUNDERSTORM);
                    item.setModelEnd(mapModel, hour, model);

                    if (values.weather_symbol != null && values.weather_symbol.equals("thunderstorm"))
                        item.setVal(mapModel, hour, 2);
                    else if (values.weather_symbol != null && values.weather_symbol.equals("severethunderstorm"))
                        item.setVal(mapModel, hour, 4);
                    else
                        item.setVal(mapModel, hour, 0);
                    
                    item = getItem(cal, day, theDay, SummaryTableItem.Type.HUMIDITY);
                    item.setModelEnd(mapModel, hour, model);

                    // A missing dew point counts as 0 and gives code 0. The first step uses >= and
                    // the others >, so exactly 18 gives code 1 and exactly 20 gives code 3.
                    double dew = (values.dewpoint != null) ? values.dewpoint : 0.0;

                    if (dew >= 20)
                        item.setVal(mapModel, hour, 3);
                    else if (dew > 18)
                        item.setVal(mapModel, hour, 2);
                    else if (dew > 16)
                        item.setVal(mapModel, hour, 1);
                    else
                        item.setVal(mapModel, hour, 0);


                    // HISTOGRAMS row 1 holds dew point and row 0 temperature, in tenths of a
                    // degree truncated toward zero. Only a slot still at 999 is written, so the
                    // first model to reach an hour wins; processSummaryValues runs model 0 before
                    // model 2. Example: 12.3 °C is stored as 123, or with non-metric units 54.14
                    // °F as 541.
                    if (model == 0 || model == 2)
                    {
                        item = getItem(cal, day, theDay, SummaryTableItem.Type.HISTOGRAMS);
                        if (item.getVal(1, hour) == 999)
                        {
                            item.setModelEnd(1, hour, model);
                            if (!WeatherHelper.metricUnits)
                                dew = (dew * 1.8) + 32.0;
                            item.setVal(1, hour, (int) (dew * 10.0));
                        }
                    }
                    
                    item = getItem(cal, day, theDay, SummaryTableItem.Type.FOG);
                    item.setModelEnd(mapModel, hour, model);

                    if (values.weather_symbol != null && values.weather_symbol.equals("fog"))
                        item.setVal(mapModel, hour, 2);
                    else
                        item.setVal(mapModel, hour, 0);

                    item = getItem(cal, day, theDay, SummaryTableItem.Type.GUSTS);
                    item.setModelEnd(mapModel, hour, model);
                    // Starts at -1 so that when no gust value exists no code is written; the slot
                    // keeps 999 until another model or interpolation fills it.
                    double gusts = -1.0;
                    if (values.gusts1h != null)
                        gusts = values.gusts1h;
                    else if (values.gusts3h != null)
                        gusts = values.gusts3h;
                    else if (values.gusts6h != null)
                        gusts = values.gusts6h;

                    if (gusts >= 118)
                        item.setVal(mapModel, hour, 4);
                    else if (gusts >= 100)
                        item.setVal(mapModel, hour, 3);
                    else if (gusts >= 75)
                        item.setVal(mapModel, hour, 2);
                    else if (gusts >= 50)
                        item.setVal(mapModel, hour, 1);
                    else if (gusts >= 0)
                        item.setVal(mapModel, hour, 0);
                    
                    // A missing temperature defaults to 12, which is stored as 120, or 536 after
                    // conversion to Fahrenheit.
                    double temp = 12;
                    if (values.temperature != null)
                        temp = values.temperature;
                    if (model == 0 || model == 2)
                    {
                        item = getItem(cal, day, theDay, SummaryTableItem.Type.HISTOGRAMS);
                        if (item.getVal(0, hour) == 999)
                        {
                            item.setModelEnd(0, hour, model);
                            if (!WeatherHelper.metricUnits)
                                temp = (temp * 1.8) + 32.0;
                            item.setVal(0, hour, (int) (temp * 10.0));
                        }
                    }

                }
            }
        }
    }

    /**
     * Places each probability in row 0 of its day's HISTOGRAM_PROB item. The timestamps are epoch
     * milliseconds held as strings, and Long.parseLong throws NumberFormatException on any other
     * text. probabilities is indexed in step with timeStamps, so it must be at least as long.
     * There is no upper day bound here, unlike computeSummary.
     */
    public void computeSummaryProb()
    {
        if (precipitationProbability == null)
            return;

        for (int i=0;i<precipitationProbability.timeStamps.length;i++)
        {
            String ts = precipitationProbability.timeStamps[i];
            int prob = precipitationProbability.probabilities[i];
            long millis = Long.parseLong(ts);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(millis);

            int day = (int)daysBetween(now, cal);

            if (day >= 0)
            {
                // Uses the full weekday name, while the compute methods use the short one; getItem
                // keeps the dayStr of whichever call creates the item first.
                SimpleDateFormat df = new SimpleDateFormat("EEEE, dd. MMM", Locale.getDefault());
                String theDay = df.format(cal.getTime());
                SummaryTableItem item;

                item = getItem(cal, day, theDay, SummaryTableItem.Type.HISTOGRAM_PROB);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                item.setModelEnd(0, hour, 999);
                item.setVal(0, hour, prob);
            }
        }

    }

    /**
     * Converts one SummaryValue2 array into codes. Unlike computeSummary, the row written is
     * always the model argument. mapModel, derived from each value's mo prefix, is passed only as
     * the third argument of setModelEnd. Since mapModel changes only in the non-common branch, the
     * common branch runs only when model is 99. The sun and cloud thresholds differ from
     * computeSummary, and missing inputs mostly default to 0.
     */
    public void computeSummaryV2 (SummaryValue2[] vals,int model)
    {
        if (vals == null)
            return;

        // the mapped model is kept across values
        int mapModel = model;
        for (int i=0;i<vals.length;i++)
        {
            SummaryValue2 sv = vals[i];
            Calendar cal = getCalendarFromTimeStamp(sv.ts);
            int day = (int)daysBetween(now, cal);
            int hour = cal.get(Calendar.HOUR_OF_DAY);

            if (day >= 0 && day <= 7)
            {
                SimpleDateFormat df = new SimpleDateFormat("EE, dd. MMM", Locale.getDefault());

                String theDay = df.format(cal.getTime());
                SummaryTableItem item;

                if (mapModel == 99)
                {
                    // Processing ends at index 192, so later entries are ignored even when their
                    // day offset is still within 0 to 7.
                    if (i >= 192)
                        return;

                    item = getItem(cal, day, theDay, SummaryTableItem.Type.HISTOGRAM_PROB);
                    item.setModelEnd(0, hour, 999);
                    item.setVal(0, hour, sv.pop);
                    item.setVal(1, hour, sv.pop1);
                    item.setVal(2, hour, sv.pop10);
                    // Temperature and dew point from the common data are written to HISTOGRAMS
                    // unconditionally, marked 999 in both rows, whether or not a slot already
                    // holds a value.
                    if (sv.tl != null)
                    {
                        double tl = sv.tl;
                        double td = sv.td;

                        item = getItem(cal, day, theDay, SummaryTableItem.Type.HISTOGRAMS);
                        item.setModelEnd(0, hour, 999);
                        item.setModelEnd(1, hour, 999);
                        if (!WeatherHelper.metricUnits)
                        {
                            tl = (tl * 1.8) + 32.0;
                            td = (td * 1.8) + 32.0;

                        }
                        item.setVal(0,hour,(int)(tl*10.0));
                        item.setVal(1,hour,(int)(td*10.0));
                    }
                }
                else
                {
                    // Maps the model name prefix to a code, logs and uses 999 for an unknown name,
                    // and keeps the previous code when mo is null.
                    if (sv.mo != null)
                    {
                        if (sv.mo.startsWith("WRFALPS"))
                            mapModel = 0;
                        else if (sv.mo.startsWith("ICON_D2"))
                            mapModel = 1;
                        else if (sv.mo.startsWith("ECMWF"))
                            mapModel = 2;
                        else if (sv.mo.startsWith("ICON00625"))
                            mapModel = 11;
                        else if (sv.mo.startsWith("ICONWO"))
                            mapModel = 12;
                        else if (sv.mo.startsWith("GFS"))
                            mapModel = 13;
                        else
                        {
                            Log.e(TAG, "*** Unknown model " + sv.mo);
                            mapModel = 999;
                        }
                    }

                    item = getItem(cal, day, theDay, SummaryTableItem.Type.SUNCLOUD);
                    item.setModelEnd(model, hour, mapModel);

                    // A missing sun value is treated as 0; code 1 starts at 0.47 here instead of
                    // 0.66.
                    double sun = (sv.su != null) ? sv.su : 0.0;

                    if (sun >= 0.90)
                        item.setVal(model, hour, 2);
                    else if (sun >= 0.47)
                        item.setVal(model, hour, 1);
                    else
                        item.setVal(model, hour, 0);


                    // Total cover uses the thresholds 90, 60, 20 and 2 with the same sun-code
                    // guards as computeSummary, but there is no "partlycloudy" override. Example:
                    // cover 65 with sun 0.5 (code 1) gives -3.
                    double clouds = (sv.ct != null) ? sv.ct : 0.;
                    if (clouds >= 90)
                        item.setVal(model, hour, -4);
                    else if (clouds >= 60 && item.getVal(model, hour) < 2)
                        item.setVal(model, hour, -3);
                    else if (clouds >= 20 && item.getVal(model, hour) < 2)
                        item.setVal(model, hour, -2);
                    else if (clouds >= 2 && item.getVal(model, hour) < 1)
                        item.setVal(model, hour, -1);

                    double prec = (sv.pr != null) ? sv.pr : 0.0;


                    if (prec >= 25.0)
                        item.setVal(model, hour, 8);
                    else if (prec >= 10.0)
                        item.setVal(model, hour, 7);
                    else if (prec >= 1.0)
                        item.setVal(model, hour, 6);
                    else if (prec >= 0.1)
                        item.setVal(model, hour, 5);
                    item.addPrec(model, prec);


                    item = getItem(cal, day, theDay, SummaryTableItem.Type.SNOW);
                    item.setModelEnd(model, hour, mapModel);
                    double snow = (sv.sn != null) ? sv.sn : 0.0;

                    if (snow >= 5)
                        item.setVal(model, hour, 4);
                    else if (snow >= 2)
                        item.setVal(model, hour, 3);
                    else if (snow >= 1)
                        item.setVal(model, hour, 2);
                    else if (snow >= 0.1)
                        item.setVal(model, hour, 1);
                    else
                        item.setVal(model, hour, 0);

                    item = getItem(cal, day, theDay, SummaryTableItem.Type.THUNDERSTORM);
                    item.setModelEnd(model, hour, mapModel);

                    // The symbol is compared ignoring case, so "Thunderstorm" and "thunderstorm"
                    // give the same code.
                    if (sv.th != null && sv.th.equalsIgnoreCase("thunderstorm"))
                        item.setVal(model, hour, 2);
                    else if (sv.th != null &&  sv.th.equalsIgnoreCase("severethunderstorm"))
                        item.setVal(model, hour, 4);
                    else
                        item.setVal(model, hour, 0);

                    item = getItem(cal, day, theDay, SummaryTableItem.Type.HUMIDITY);
                    item.setModelEnd(model, hour, mapModel);

                    double dew = (sv.dp != null) ? sv.dp : 0.0;

                    if (dew >= 20)
                        item.setVal(model, hour, 3);
                    else if (dew > 18)
                        item.setVal(model, hour, 2);
                    else if (dew > 16)
                        item.setVal(model, hour, 1);
                    else
                        item.setVal(model, hour, 0);


                    item = getItem(cal, day, theDay, SummaryTableItem.Type.FOG);
                    item.setModelEnd(model, hour, mapModel);

                    // Any non-null fo value counts as fog, whatever it contains.
                    double fog = (sv.fo != null) ? 1.0 : 0.0;

                    if (fog > 0)
                        item.setVal(model, hour, 2);
                    else
                        item.setVal(model, hour, 0);

                    item = getItem(cal, day, theDay, SummaryTableItem.Type.GUSTS);
                    item.setModelEnd(model, hour, mapModel);
                    // A missing gust value counts as 0, so code 0 is always written, unlike
                    // computeSummary, which leaves the slot empty.
                    double gusts = (sv.gu != null) ? sv.gu : 0.0;

                    if (gusts >= 118)
                        item.setVal(model, hour, 4);
                    else if (gusts >= 100)
                        item.setVal(model, hour, 3);
                    else if (gusts >= 75)
                        item.setVal(model, hour, 2);
                    else if (gusts >= 50)
                        item.setVal(model, hour, 1);
                    else if (gusts >= 0)
                        item.setVal(model, hour, 0);
                }
            }
        }
    }

    /**
     * Searches linearly for the item with this type and day. Along the way it remembers the first
     * position whose key, dayNum*100 plus type ordinal, exceeds the requested key. Inserting there
     * keeps the list sorted by day and then type, provided Type has fewer than 100 constants.
     * Example: day 3 with ordinal 4 has key 304 and goes before the first item whose key is above
     * 304, or at the end.
     */
    public SummaryTableItem getItem(Calendar cal,int dayNum,String dayStr,SummaryTableItem.Type type)
    {
        int insertPos = tableItems.size();

        for (int i=0;i<tableItems.size();i++)
        {
            SummaryTableItem item = tableItems.get(i);
            if (insertPos == tableItems.size())
            {
                if (item.dayNum*100+item.type.ordinal() > (dayNum*100+type.ordinal()))
                    insertPos = i;
            }
            if (item.type == type && item.dayNum == dayNum)
                return item;
        }

        // The new item gets its own Calendar holding the same instant, so later changes to the
        // caller's cal do not affect it. All 3 × 24 value and usedModel slots start at 999, the
        // marker that interpolation and the "first writer wins" checks treat as empty.
        SummaryTableItem item = new SummaryTableItem();
        item.cal = Calendar.getInstance();
        item.cal.setTimeInMillis(cal.getTimeInMillis());
        item.dayNum = dayNum;
        item.dayStr = dayStr;
        item.type = type;
        for (int i=0;i<=2;i++)
        {
            for (int j = 0; j < 24; j++)
            {
                item.setVal(i,j, 999);
                item.usedModel[i][j] = 999;
            }
        }

        // The default zone's offset at cal is converted from milliseconds to hours and added to
        // both sun times; for example, 7200000 ms becomes 2.0.
        double sunrise = WeatherHelper.computeSunTime(cal, latitude, longitude, true);
        double sunset = WeatherHelper.computeSunTime(cal, latitude, longitude, false);
        long localTimezoneOffsetMillis = TimeZone.getDefault().getOffset(cal.getTimeInMillis());
        double localTimezoneOffset = localTimezoneOffsetMillis/3600000.0;
        item.sunrise = sunrise+localTimezoneOffset;
        item.sunset = sunset+localTimezoneOffset;

        tableItems.add(insertPos,item);
        return item;
    }
    /**
     * Stores the probabilities and may start a run. Because only summaryValues is checked, this
     * starts processing only if summaries have already arrived and no run is active.
     */
    public void precipitationProbabilityReady(PrecipitationProbability probs)
    {
        precipitationProbability = probs;
        checkIfEverythingReady();
    }

    /**
     * Sets appWidgetId before delegating; the three-argument overload leaves the last value set,
     * -1 at first.
     */
    public void prepareSummaryView(double latitude,double longitude,SummaryDelegate delegate,int appWidgetId)
    {
        this.appWidgetId = appWidgetId;
        prepareSummaryView(latitude,longitude,delegate);
    }

    /**
     * Re-runs processing on the stored summaryValues and precipitationProbability, so both must
     * already be set.
     */
    public void processSummaryValues(SummaryDelegate delegate)
    {
        processSummaryValues(summaryValues,precipitationProbability,delegate);
    }

    /**
     * Runs the SummaryValue2 path without the synchronized guard used by the other path. The keys
     * "models1" to "models3" fill rows 0 to 2 and "common" fills the probability and histogram
     * items. After the same gap filling, pruning, headers and day 0 marking as
     * processSummaryValues, it clears started and notifies the delegate.
     */
    void processSummaryValuesV2(HashMap<String,SummaryValue2[]> vals)
    {
        tableItems = new ArrayList<>();
        now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        computeSummaryV2(vals.get("models1"), 0);
        computeSummaryV2(vals.get("models2"), 1);
        computeSummaryV2(vals.get("models3"), 2);
        computeSummaryV2(vals.get("common"), 99);




        // Interpolate missing Values
        for (int i=0;i<tableItems.size();i++)
        {
            SummaryTableItem item = tableItems.get(i);
            for (int k=0;k<=2;k++)
                for (int j=0;j<24;j++)
                {
                    // Each empty slot copies the nearest filled neighbour, trying the next hour,
                    // two ahead, the previous hour, then two back, together with its usedModel.
                    // The scan runs forward and writes in place, so a copied value can feed the
                    // next slot. With hour 5 filled and 6 to 9 empty, the gap fills to hour 9.
                    // With hours 0 to 3 empty and hour 4 filled, only hours 2 and 3 fill.
                    if (item.getVal(k,j) == 999)
                    {
                        if (j < 23 && item.getVal(k,j+1) != 999)
                        {
                            item.setVal(k, j, item.getVal(k,j+1));
                            item.usedModel[k][j] = item.usedModel[k][j+1];
                        }
                        else if (j < 22 && item.getVal(k,j+2) != 999)
                        {
                            item.setVal(k, j, item.getVal(k,j+2));
                            item.usedModel[k][j] = item.usedModel[k][j+2];
                        }
                        else if (j > 0 && item.getVal(k,j-1) != 999)
                        {
                            item.setVal(k, j, item.getVal(k,j-1));
                            item.usedModel[k][j] = item.usedModel[k][j-1];
                        }
                        else if (j > 1 && item.getVal(k,j-2) != 999)
                        {
                            item.setVal(k, j, item.getVal(k,j-2));
                            item.usedModel[k][j] = item.usedModel[k][j-2];
                        }
                    }
                }
        }


        // Items for which hasData reports 0 on all three rows are removed one at a time. The scan
        // restarts after each removal because remove shifts later indices.
        boolean changes = true;

        while (changes)
        {
            changes = false;
            for (int i = 0; i < tableItems.size(); i++)
            {
                SummaryTableItem item = tableItems.get(i);
                if (item.hasData(0) == 0 && item.hasData(1) == 0 && item.hasData(2) == 0)
                {
                    tableItems.remove(i);
                    changes = true;
                    break;
                }
            }
        }

        Log.v(TAG,"Parsed Summary Values");
        for (SummaryTableItem item : tableItems)
        {
            Log.v(TAG,item.toString());
        }


        // The list is sorted by day, so one HEADER is inserted before the first item of each day.
        // After an insert, the next index is that same item, whose day now equals prevDayNum, so
        // no second header is added.
        int prevDayNum = -1;
        for (int i=0;i<tableItems.size();i++)
        {
            int dayNum = tableItems.get(i).dayNum;
            if (dayNum != prevDayNum)
            {
                SummaryTableItem item = new SummaryTableItem();
                item.dayNum = dayNum;
                item.dayStr = tableItems.get(i).dayStr;
                item.type = SummaryTableItem.Type.HEADER;
                tableItems.add(i,item);
                prevDayNum = dayNum;
            }
        }

        // Every day 0 item, its header included, is marked as shown; items of other days keep
        // their default.
        for (int i=0;i<tableItems.size();i++)
        {
            if (tableItems.get(i).dayNum == 0)
                tableItems.get(i).isShown = true;
        }

        started = false;
        summaryDelegate.notifyDataSetChanged(tableItems,appWidgetId);
    }

    public void summariesReady(HashMap<String,SummaryValue[]> vals)
    {
        summaryValues = vals;
        checkIfEverythingReady();
    }

    /**
     * Stores the arguments in the fields, so a later processSummaryValues(delegate) reuses them;
     * vals must be non-null. The order of the compute calls matters. Models 0, 1 and 2 fill their
     * rows first, so the getModelEnd checks of models 11 to 13 see that data, and model 0 takes
     * HISTOGRAMS slots before model 2. "MULTIMODPOP" then fills the probability rows.
     */
    public synchronized void processSummaryValues(HashMap<String,SummaryValue[]> vals,PrecipitationProbability probs,SummaryDelegate delegate)
    {
        tableItems = new ArrayList<>();


        this.summaryValues = vals;
        this.summaryDelegate = delegate;
        precipitationProbability = probs;


        // Truncating to local midnight makes daysBetween count calendar days: a value at 23:00
        // today gives 0, one at 01:00 tomorrow gives 1.
        now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);



        computeSummary(summaryValues.get("WRFALPS"), 0);
        computeSummary(summaryValues.get("ICON_D2"), 1);
        computeSummary(summaryValues.get("ECMWF"), 2);
        computeSummary(summaryValues.get("ICON00625"), 11);
        computeSummary(summaryValues.get("ICONWORLD"), 12);
        computeSummary(summaryValues.get("GFS"), 13);
        computeSummary(summaryValues.get("MULTIMODPOP"), 99);

        // Interpolate missing Values
        for (int i=0;i<tableItems.size();i++)
        {
            SummaryTableItem item = tableItems.get(i);
            for (int k=0;k<=2;k++)
            for (int j=0;j<24;j++)
            {
                if (item.getVal(k,j) == 999)
                {
                    if (j < 23 && item.getVal(k,j+1) != 999)
                    {
                        // Same neighbour order as in processSummaryValuesV2. Copying usedModel
                        // along with the value keeps the model record consistent for filled hours.
                        item.setVal(k, j, item.getVal(k,j+1));
                        item.usedModel[k][j] = item.usedModel[k][j+1];
                    }
                    else if (j < 22 && item.getVal(k,j+2) != 999)
                    {
                        item.setVal(k, j, item.getVal(k,j+2));
                        item.usedModel[k][j] = item.usedModel[k][j+2];
                    }
                    else if (j > 0 && item.getVal(k,j-1) != 999)
                    {
                        item.setVal(k, j, item.getVal(k,j-1));
                        item.usedModel[k][j] = item.usedModel[k][j-1];
                    }
                    else if (j > 1 && item.getVal(k,j-2) != 999)
                    {
                        item.setVal(k, j, item.getVal(k,j-2));
                        item.usedModel[k][j] = item.usedModel[k][j-2];
                    }
                }
            }
        }


        boolean changes = true;

        while (changes)
        {
            changes = false;
            for (int i = 0; i < tableItems.size(); i++)
            {
                SummaryTableItem item = tableItems.get(i);
                if (item.hasData(0) == 0 && item.hasData(1) == 0 && item.hasData(2) == 0)
                {
                    tableItems.remove(i);
                    changes = true;
                    break;
                }
            }
        }

        Log.v(TAG,"Parsed Summary Values");
        for (SummaryTableItem item : tableItems)
        {
            Log.v(TAG,item.toString());
        }


        int prevDayNum = -1;
        for (int i=0;i<tableItems.size();i++)
        {
            int dayNum = tableItems.get(i).dayNum;
            if (dayNum != prevDayNum)
            {
                SummaryTableItem item = new SummaryTableItem();
                item.dayNum = dayNum;
                item.dayStr = tableItems.get(i).dayStr;
                item.type = SummaryTableItem.Type.HEADER;
                tableItems.add(i,item);
                prevDayNum = dayNum;
            }
        }

        for (int i=0;i<tableItems.size();i++)
        {
            if (tableItems.get(i).dayNum == 0)
                tableItems.get(i).isShown = true;
        }

        // Cleared before notifying, so a callback arriving during or after notifyDataSetChanged
        // can start a new run.
        started = false;
        summaryDelegate.notifyDataSetChanged(tableItems,appWidgetId);
    }

    /**
     * Stores the coordinates for getItem and the delegate for the final notification, then asks
     * DownloadManager for the data, passing both the delegate and this instance. The request path
     * is built by plain concatenation, so coordinates use Double.toString formatting; for example,
     * 0.0001 becomes "1.0E-4".
     */
    public void prepareSummaryView(double latitude,double longitude,SummaryDelegate delegate)
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.summaryDelegate = delegate;
        DownloadManager dm = DownloadManager.getInstance();
        String url = "https://api.forecast.example/v01/combined/pflotshv2/coordinates/"+latitude+"/"+longitude;

        Log.v(TAG,url);

        dm.requestSummary(url,delegate,this);
    }

    /**
     * Processes the SummaryValue2 data immediately, without going through checkIfEverythingReady
     * or the started check.
     */
    public void summariesReadyV2(HashMap<String,SummaryValue2[]> vals)
    {
        processSummaryValuesV2(vals);
    }

}
