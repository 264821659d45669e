/*
 * Holds one day's summary row: a grid of integer codes for 3 models by 24 hours, plus per-model
 * precipitation sums and the last hour filled per model. Callers fill it with setVal, setModelEnd
 * and addPrec, and then getWeatherIcon turns it into display values. getWeatherIcon scans every
 * item in a list with the same dayNum and builds two icon names from letter codes, along with the
 * day's minimum and maximum temperature. The value 999 marks an hour with no data throughout.
 */
package com.ralsaria.pflotsh.library_a.summary;

import android.graphics.Color;

import com.ralsaria.pflotsh.library_a.WeatherHelper;

import java.util.ArrayList;
import java.util.Calendar;

public class SummaryTableItem {
    public String dayStr;
    public String iconName;
    public String icon2Name;
    public Type type;
    public float mintemp;
    public float maxtemp;
    public int dayNum;
    public Calendar cal;
    public Boolean isShown;

    double sunrise;
    double sunset;
    double maxprec;
    double minprec;
    double precipitation24hMin, precipitation24hMax;
    int[][] values;
    int[][] usedModel;
    int[] modelend;
    double[] precsum;
    boolean hasSuperHD;

    public SummaryTableItem() {
        // The bounds start at opposite extremes so the first sum seen in getWeatherIcon replaces
        // both; nothing resets them, so they carry over between calls.
        minprec = 9.9999999E06;
        maxprec = -minprec;
        // The first index is the model (0 to 2) and the second is the hour (0 to 23).
        values = new int[3][24];
        usedModel = new int[3][24];
        modelend = new int[3];
        precsum = new double[3];
        isShown = false;
    }

    /**
     * Fahrenheit is converted to Celsius first, e.g. 68 F becomes (68-32)/1.8 = 20, which lands in
     * the >= 17.5 band. Bands step by 3 degrees from -12.5 up to 41.5; above 80 and at or below
     * -99.8 the colour has alpha 0.
     */
    public int getTemperatureColor(double temp) {
        if (!WeatherHelper.metricUnits)  // imperial units -> make C out of F
            temp = (temp - 32) / 1.8;

        int color;
        if (temp > 80) color = Color.argb(0, 115, 12, 98);
        else if (temp > 41.5) color = Color.argb(255, 115, 15, 98);
        else if (temp >= 38.5) color = Color.argb(255, 115, 3, 71);
        else if (temp >= 35.5) color = Color.argb(255, 147, 1, 33);
        else if (temp >= 32.5) color = Color.argb(255, 206, 14, 5);
        else if (temp >= 29.5) color = Color.argb(255, 242, 29, 17);
        else if (temp >= 26.5) color = Color.argb(255, 255, 102, 1);
        else if (temp >= 23.5) color = Color.argb(255, 253, 201, 12);
        else if (temp >= 20.5) color = Color.argb(255, 192, 202, 95);
        else if (temp >= 17.5) color = Color.argb(255, 135, 177, 83);
        else if (temp >= 14.5) color = Color.argb(255, 43, 122, 87);
        else if (temp >= 11.5) color = Color.argb(255, 30, 106, 81);
        else if (temp >= 8.5) color = Color.argb(255, 26, 99, 117);
        else if (temp >= 5.5) color = Color.argb(255, 35, 113, 143);
        else if (temp >= 2.5) color = Color.argb(255, 80, 131, 178);
        else if (temp >= -0.5) color = Color.argb(255, 64, 107, 159);
        else if (temp >= -3.5) color = Color.argb(255, 18, 69, 126);
        else if (temp >= -6.5) color = Color.argb(255, 16, 60, 106);
        else if (temp >= -9.5) color = Color.argb(255, 14, 59, 96);
        else if (temp >= -12.5) color = Color.argb(255, 13, 48, 86);
        else if (temp > -99.8) color = Color.argb(255, 7, 27, 50);
        else color = Color.argb(0, 7, 27, 50);

        return color;
    }

    /**
     * modelend keeps the highest hour seen for the model. A modelCode of 0 sets hasSuperHD, which
     * nothing clears.
     */
    public void setModelEnd(int model, int hour, int modelCode) {
        if (hour > modelend[model]) modelend[model] = hour;
        if (modelCode == 0) hasSuperHD = true;
        usedModel[model][hour] = modelCode;
    }

    /**
     * Returns a bit mask: 1 if any hour is positive, 2 if any is negative, 4 if any is above 4,
     * with 999 skipped. For example, hours {-1, 5} give 1+2+4 = 7, and an all-zero or all-999 row
     * gives 0.
     */
    public int hasData(int model) {
        int counter = 0;
        boolean hasPositive, hasNegative, hasAbove4;
        hasPositive = hasNegative = hasAbove4 = false;
        for (int j = 0; j < 24; j++) {
            if (values[model][j] > 0 && values[model][j] != 999) hasPositive = true;
            if (values[model][j] < 0 && values[model][j] != 999) hasNegative = true;
            if (values[model][j] > 4 && values[model][j] != 999) hasAbove4 = true;
        }
        if (hasPositive) counter++;
        if (hasNegative) counter += 2;
        if (hasAbove4) counter += 4;
        return counter;
    }

    public String getWeatherIcon(ArrayList<SummaryTableItem> tableItems) {
        mintemp = 999;
        maxtemp = -999;
        
        // The icon name is d2+d3+d1, where d2 is cloud, d3 is precipitation and d1 is sun. "cc"
        // and "pp" always override, while "cx" and "px" are only set while the field still holds
        // its initial literal; the == checks compare references against that same literal. For
        // example, hours with -1, 7 and 1 give "cx"+"pp"+"s" = "cxpps".
        String d1 = "x";
        String d2 = "xx";
        String d3 = "xx";
        // The second icon is d4+d5+d6: lightning, gusts and snow, each set by any positive value
        // in its item type.
        String d4 = "x";
        String d5 = "x";
        String d6 = "x";
        for (int i = 0; i < tableItems.size(); i++) {
            SummaryTableItem s = tableItems.get(i);
            if (s.dayNum != dayNum)  // nicht dieser Tag
                continue;

            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 24; k++) {
                    int v = s.getVal(j, k);
                    if (v == 999) continue;

                    switch (s.type) {
                        case SUNCLOUD:
                            if (v == -1 || v == -2) if (d2 == "xx") d2 = "cx";
                            if (v < -2) d2 = "cc";
                            if (v == 5 || v == 6) if (d3 == "xx") d3 = "px";
                            if (v == 7 || v == 8) d3 = "pp";
                            if (v == 1 || v == 2) d1 = "s";
                            // The sum is per model. Comparing it at every hour with data gives the
                            // same bounds as once, also when hour 0 has none.
                            double prec = s.getPrecSum(j);
                            if (prec < minprec) minprec = prec;
                            if (prec > maxprec) maxprec = prec;
                            break;
                        case THUNDERSTORM:
                            if (v > 0) d4 = "l";
                            break;
                        case GUSTS:
                            if (v > 0) d5 = "g";
                            break;
                        case SNOW:
                            if (v > 0) d6 = "s";
                            break;
                        case HISTOGRAMS:
                            // Only model 0 supplies temperatures. They are stored in tenths, so a
                            // raw value of 215 becomes 21.5 after the division below. With no
                            // HISTOGRAMS data, the results stay at 99.9 and -99.9.
                            if (j == 0) {
                                if (v < mintemp) mintemp = v;
                                if (v > maxtemp) maxtemp = v;
                            }
                            break;
                    }
            	}
            }
        }
    	iconName = d2 + d3 + d1;
    	icon2Name = d4 + d5 + d6;

        mintemp = (float) (mintemp / 10.0);
        maxtemp = (float) (maxtemp / 10.0);

        return iconName;
    }

    public int getVal(int model, int hour) {
        return values[model][hour];
    }

    public void setVal(int model, int hour, int val) {
        values[model][hour] = val;
    }

    public void addPrec(int model, double val) {
        precsum[model] += val;
    }

    public int getModelEnd(int model) {
        return modelend[model];
    }

    public double getPrecSum(int model) {
        return precsum[model];
    }

    @Override
    public String toString() {
        // Prints the type and day number, then one brace-wrapped, comma-separated row of 24 values
        // per model.
        String ss = "\n" + type.toString() + " Daynum: " + dayNum + "\n";
        for (int m = 0; m < 3; m++) {
            for (int h = 0; h < 24; h++) {
                if (h == 0) ss += "{";
                
                ss += getVal(m, h);
                if (h == 23) ss += "}\n";
                else ss += ",";
            }
        }
        return ss;
    }

    /**
     * The type picks which switch branch in getWeatherIcon reads the grid. HUMIDITY, FOG,
     * HISTOGRAM_PROB and HEADER match no branch, so they add nothing to the icons.
     */
    public enum Type {SUNCLOUD, SNOW, THUNDERSTORM, HUMIDITY, GUSTS, FOG, HISTOGRAMS, HISTOGRAM_PROB, HEADER}
}
