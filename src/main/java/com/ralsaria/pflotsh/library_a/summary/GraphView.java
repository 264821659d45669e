/*
 * Draws one row of a daily summary table as a custom Android View. A header row shows either hour
 * ticks or a day's icons, precipitation range and min/max temperature; an hourly row spans 24
 * slots. Hourly rows shade day and night from the sunrise and sunset hours, then draw one of three
 * things: temperature curves with labels at turning points, stacked probability areas, or three
 * bands of bar segments whose thickness follows each slot's level. All drawing happens in onDraw,
 * reading summaryTableItem, tableItems and summaryActivity (which must be assigned before the
 * first draw) and the darkMode and nerdMode flags. Rows for day 0 also get a marker at the current
 * time and a veil over the hours already gone.
 */
package com.ralsaria.pflotsh.library_a.summary;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.ralsaria.pflotsh.library_a.R;
import com.ralsaria.pflotsh.library_a.WeatherHelper;
import com.ralsaria.pflotsh.library_a.summary.SummaryTableItem.Type;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;

/**
 * Apart from nightColor, onDraw keeps no state between calls; it builds its Paint and Path objects
 * fresh each time from the item fields and mode flags.
 */
public class GraphView extends View {
    final String TAG = "GraphView";
    /**
     * Row to draw. onDraw reads its type, values and sun times without a null check, so it must be
     * set before the view is first drawn.
     */
    SummaryTableItem summaryTableItem;
    /**
     * Read only by collapsed header rows, which search it for the SUNCLOUD item with the same
     * dayNum to get icons, precipitation and temperatures.
     */
    ArrayList<SummaryTableItem> tableItems;
    /**
     * Used only to turn icon names into drawable resource ids for the header icons.
     */
    SummaryActivity summaryActivity;

    /**
     * Changes the background shading, the header temperature colours and the tint of the
     * elapsed-time overlay; it takes effect on the next draw.
     */
    boolean darkMode = false;
    /**
     * Adds sunrise and sunset times to temperature rows and source labels to bar rows.
     */
    boolean nerdMode = false;

    final int textColor = Color.argb(255,106,106,106);
    /**
     * Resolved in a field initializer, which runs after the View super constructor, so the
     * resources are already available.
     */
    final int textColorDark = getResources().getColor(R.color.text_dark);
    final int baseLineColor = Color.argb(255, 180, 175, 175);
    /**
     * onDraw overwrites this from darkMode at the start of every draw, so the initializer value is
     * never used for painting.
     */
    int nightColor = Color.argb(255, 204, 204, 224);

    /**
     * Indexed by level. Index 0 sets the stroke width of the text paint, levels 1 to 4 grow from 3
     * to 12 dp, and levels 5 to 8 reuse those four widths.
     */
    final float lineWidths[] = {1, 3, 6, 9, 12, 3, 6, 9, 12 };
    /**
     * Left inset for the hour tick labels of an expanded header, converted to pixels once, at
     * construction.
     */
    final int leftMargin = getDensityIndependentPixels(32);

    StringBuilder sbuf = new StringBuilder(); Formatter fmt = new Formatter(sbuf);

    /**
     * Fills a translucent grey strip 1.5 dp high that ends at bottom, and leaves the paint in FILL
     * style. Both the header branch and the hourly branch end with this call.
     */
    private void drawCellSeparator(Canvas canvas, Paint paint, int left, int bottom, int right) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(40,117,117,117));
        canvas.drawRect(left, bottom-getDensityIndependentPixels(1.5f), right, bottom, paint);
    }

    /**
     * Picks the bar colour from the row type and, for some types, from the value at the segment's
     * first slot. Example: for a SUNCLOUD value of 6 it takes the first branch, and for 3 the
     * second.
     */
    private int getColorForType(SummaryTableItem item, int model, int hour) {
        switch (item.type) {
            case HUMIDITY:
                // Positive and non-positive humidity values give different reds, so the sign
                // carries meaning here as well as in the segment splitting in onDraw.
                if (item.getVal(model, hour) > 0) return Color.argb(255, 255, 152, 128);
                else return Color.argb(255, 255, 127, 127);

            case GUSTS:
                return Color.argb(255, 0, 198, 140);

            case SUNCLOUD:
                // Checked from the highest threshold down: above 4 gives one colour, 1 to 4
                // another, and 0 or less grey.
                if (item.getVal(model, hour) > 4) return Color.argb(255, 12, 116, 170);
                else if (item.getVal(model, hour) > 0) return Color.argb(255, 255, 187, 16);
                else return Color.argb(255, 171, 171, 171);

            case THUNDERSTORM:
                return Color.argb(255, 204, 153, 234);

            case FOG:
                return Color.argb(255, 215, 211, 131);

            case SNOW:
                return Color.argb(255, 133, 173, 185);
        }

        // Used for every type without a case above, including header and histogram types if they
        // ever reach this method.
        return Color.argb(255, 255, 127, 127);      // reddish as default
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Reset on each draw, so toggling darkMode needs no other update.
        if (darkMode) nightColor = Color.argb(255, 30, 30, 30);
        else nightColor = Color.argb(255, 204, 204, 224);

        int width = this.getWidth();
        int height = this.getHeight();
        // One Paint is reused through every step below, and style, colour, width and text size
        // carry over between steps. Each step must set whatever it depends on.
        Paint paint = new Paint();
        // One stroke paint per hour slot, filled only in the temperature-curve branch at the
        // indices it draws.
        Paint temperaturePaint[] = new Paint[24];
        paint.setTextSize(getDensityIndependentPixels(6));

        // ***** FIRST PART FOR HEADER CELL *****
        if (summaryTableItem.type==Type.HEADER) {
            // Header rows draw only text and icons, then return after the separator, so none of
            // the hourly code below runs for them.
            paint.setTextSize(getDensityIndependentPixels(15));
            paint.setColor(textColorDark);

            // draw the current day in the current time order
            canvas.drawText(summaryTableItem.dayStr, getDensityIndependentPixels(10), this.getHeight()/2f + getDensityIndependentPixels(8), paint);
            paint.setTextSize(getDensityIndependentPixels(10));
            // An expanded header labels every third hour from 3 to 21. Example: width 352 px with
            // a 32 px margin puts hour 12 at 32 + 12 * 320 / 24 = 192 px.
            if (summaryTableItem.isShown) {
                for (int j=3; j <= 21; j += 3) {
                    canvas.drawText("" + j, leftMargin + j*((float)(width-leftMargin)/24f), height - ((float) getDensityIndependentPixels(5)), paint);
                }
            }

            else {
                // A collapsed header scans every item. If no SUNCLOUD item shares this dayNum,
                // only the day text and the separator appear.
                for (int i=0; i<tableItems.size(); i++) {
                    SummaryTableItem sunCloudItem = tableItems.get(i);
                    if (sunCloudItem.type == Type.SUNCLOUD && sunCloudItem.dayNum == summaryTableItem.dayNum) {
                        Bitmap icon;
                        Paint p = new Paint();
                        paint.setTextSize(getDensityIndependentPixels(16));
                        // The first icon comes from getWeatherIcon over the whole list, the second
                        // from icon2Name. Both are decoded on every draw and scaled to a 36 dp
                        // square at 100 dp and 130 dp.
                        icon = BitmapFactory.decodeResource(this.getResources(), summaryActivity.getResId(sunCloudItem.getWeatherIcon(tableItems)));
                        canvas.drawBitmap(Bitmap.createScaledBitmap(
                                icon, getDensityIndependentPixels(36), getDensityIndependentPixels(36), false),
                              getDensityIndependentPixels(100), getDensityIndependentPixels(16), p);
                        canvas.drawBitmap(Bitmap.createScaledBitmap(
                                BitmapFactory.decodeResource(this.getResources(), summaryActivity.getResId(sunCloudItem.icon2Name)), getDensityIndependentPixels(36), getDensityIndependentPixels(36), false),
                              getDensityIndependentPixels(130), getDensityIndependentPixels(16), p);

                        // draw precipitation sum on header cell
                        paint.setColor(Color.argb(255, 49, 113, 167));
                        // The precipitation range is shown only when the maximum is above zero and
                        // starts at 180 dp.
                        if (sunCloudItem.maxprec > 0) {
                            // measure if there is enough space left...
                            float xstart = getDensityIndependentPixels(180);
                            if (WeatherHelper.metricUnits) {
                                // Whole numbers are used unless the range is narrower than 1.
                                // Example: min 0.34 and max 0.81 give "0.3 - 0.8", while 2.4 and
                                // 7.6 give "2 - 8".
                                String out = Math.round(sunCloudItem.minprec) + " - " + Math.round(sunCloudItem.maxprec);
                                if ((sunCloudItem.maxprec - sunCloudItem.minprec) < 1) out = String.format("%.1f - %.1f", ((double) Math.round(sunCloudItem.minprec * 10)) / 10, ((double) Math.round(sunCloudItem.maxprec * 10)) / 10);
                                // The unit is added only if the text still ends left of width - 80
                                // dp, where the minimum temperature begins.
                                if (this.getWidth()-getDensityIndependentPixels(80) > xstart + paint.measureText(out + " mm"))
                                    out += " mm";
                                canvas.drawText(out, xstart, this.getHeight() / 2f + getDensityIndependentPixels(8), paint);
                            }
                            else {
                                // Dividing by 2.54, rounding, then dividing by 10 gives inches to
                                // one decimal. Example: 12.7 mm gives 12.7 / 2.54 = 5, then 5 / 10
                                // = "0.5".
                                String out = String.format("%.1f - %.1f",
                                        ((double) Math.round(sunCloudItem.minprec / 2.54)) / 10,
                                        ((double) Math.round(sunCloudItem.maxprec / 2.54)) / 10);
                                if (this.getWidth()-getDensityIndependentPixels(80) > xstart + paint.measureText(out + " in"))
                                    out += " in";
                                canvas.drawText(out, xstart,
                                        this.getHeight() / 2f + getDensityIndependentPixels(8), paint);
                            }
                        }

                        // In dark mode both temperatures are white; otherwise each gets the colour
                        // that getTemperatureColor gives for its own value.
                        if (darkMode) paint.setColor(Color.WHITE);
                        else paint.setColor(summaryTableItem.getTemperatureColor(sunCloudItem.mintemp));
                        // The rounded minimum is drawn at width - 80 dp and the maximum at width -
                        // 40 dp, on the same baseline as the day text.
                        canvas.drawText(("" + Math.round(sunCloudItem.mintemp) + "°"), this.getWidth()-getDensityIndependentPixels(80), this.getHeight()/2f + getDensityIndependentPixels(8), paint);
                        if (darkMode) paint.setColor(Color.WHITE);
                        else paint.setColor(summaryTableItem.getTemperatureColor(sunCloudItem.maxtemp));
                        canvas.drawText(("" + Math.round(sunCloudItem.maxtemp) + "°"), this.getWidth()-getDensityIndependentPixels(40), this.getHeight()/2f + getDensityIndependentPixels(8), paint);
                    }
                }
            }

            // This early return keeps header rows out of the hourly drawing.
            drawCellSeparator(canvas, paint, 0, height, this.getWidth());
            return;
        }

        // ***** SECOND PART FOR HOURLY CELLS *****

        // draw date line between grey and white canvas
        if (!darkMode) {
            // Sunrise and sunset are fractional hours mapped across the full width. Example:
            // sunrise 6.5 on a 480 px row shades 0 to 130 px in nightColor.
            paint.setColor(nightColor);
            canvas.drawRect(0, 0, (float) (summaryTableItem.sunrise * width / 24.0), height, paint);
            canvas.drawRect((float) (summaryTableItem.sunset * width / 24.0), 0, this.getWidth(), height, paint);
        }
        else {
            // Dark mode does the reverse: it leaves the night parts as they are and fills only the
            // daylight span with mid grey.
            paint.setColor(Color.argb(255, 150, 150, 150));
            canvas.drawRect((float) (summaryTableItem.sunrise * width / 24.0), 0, (float) (summaryTableItem.sunset * width / 24.0), height, paint);
        }

        // A quarter of the height. Bar rows sit at 1, 2 and 3 times this, and the sun times use it
        // as their baseline.
        int lineHeight = this.getHeight() / 4;

        if (summaryTableItem.type==Type.HISTOGRAMS && nerdMode) {
            paint.setColor(getResources().getColor(R.color.text_dark));

            // draw sunrise and sunset in the current time order
            int h = (int) summaryTableItem.sunrise;
            // Minutes are truncated, not rounded, and padded with the hour to two digits. Example:
            // 6.75 gives h 6, m 45 and "06:45".
            int m = (int) (60 * (summaryTableItem.sunrise - h));
            String str = "";
            if (h < 10) str += "0" + h;
            else str += "" + h;
            if (m < 10) str += ":0" + m;
            else str += ":" + m;
            canvas.drawText(str, (float) (summaryTableItem.sunrise * width / 24.0), lineHeight, paint);

            h = (int) summaryTableItem.sunset;
            m = (int) (60 * (summaryTableItem.sunset - h));
            str = "";
            if (h < 10) str += "0" + h;
            else str += "" + h;
            if (m < 10) str += ":0" + m;
            else str += ":" + m;
            canvas.drawText(str, (float) (summaryTableItem.sunset * width / 24.0), lineHeight, paint);
        }

        paint.setStyle(Paint.Style.FILL_AND_STROKE);        // TODO: check this !!!!!!

        if (summaryTableItem.type==Type.HISTOGRAMS || summaryTableItem.type==Type.HISTOGRAM_PROB) {

            // The extremes start far outside any expected value, so the first accepted value
            // replaces both.
            float maxTC = -9999, minTC = 9999, tc;

            // check is first value of first model (temperature)
            int nmEnd = summaryTableItem.getModelEnd(0);

            // iterate temperatures over first slice (= 1st model)
            for (int i = 0; i <= nmEnd; i++) {
                // Stored values are tenths of a degree; dividing by 10 gives degrees. A row-0
                // value above 99 degrees is skipped together with its row-1 partner; row 1 is not
                // filtered.
                tc = ((float) summaryTableItem.getVal(0, i)) / 10.f;

                if (tc>99) continue;

                if (tc < minTC) minTC = tc;
                if (tc > maxTC) maxTC = tc;

                // iterate over second slice
                tc = ((float) summaryTableItem.getVal(1, i)) / 10.f;
                if (tc < minTC) minTC = tc;
                if (tc > maxTC) maxTC = tc;
            }

            // Linie in der Mitte in temperatureColor einfärben; mit Engine min/max malen
            int margin = getDensityIndependentPixels(11);
            // Maps maxTC to the top margin and minTC to height - margin. Example: height 100 px,
            // margin 11 px, max 20 and min 10 put 15 at 78 * 5 / 10 + 11 = 50 px.
            double ytransformer = height - 2 * margin;
            // A fixed vertical offset of one dp used only for the row-0 labels; it is negative, so
            // subtracting it moves them down.
            double ytransformer2 = getDensityIndependentPixels(-1);     // check this for correct spacing
            Path p = new Path();

            if (summaryTableItem.type==Type.HISTOGRAMS) {
                // Starting at 1 and testing i - 1, the loop skips leading slots of row 0 that hold
                // 999. Afterwards i - 1 is the first drawable slot, saved as j.
                int i=1, j;
                while (summaryTableItem.getVal(0, i-1)==999) i++;
                float xstart = 0;

                tc = summaryTableItem.getVal(0, i-1);
                // Curves use width / 23, so slot 0 lies on the left edge and slot 23 on the right
                // edge; the bars below use width / 24.
                xstart = (float) ((i-1) * (double) width / 23.);
                p.moveTo(xstart, (float) (ytransformer * (maxTC - tc/10) / (maxTC - minTC) + margin));

                j=i-1;

                // Each piece from slot i - 1 to i is its own path, stroked in the colour
                // getTemperatureColor gives for the value at i. Resetting the path after each
                // stroke keeps earlier pieces from being redrawn in the new colour.
                for (; i<=nmEnd; i++) {
                    tc = summaryTableItem.getVal(0, i);
                    float x;
                    x = (float) (i * (double) width / 23.);

                    int col = summaryTableItem.getTemperatureColor(tc/10);
                    temperaturePaint[i] = new Paint();
                    temperaturePaint[i].setStyle(Paint.Style.STROKE);
                    temperaturePaint[i].setStrokeWidth(getDensityIndependentPixels(2));
                    temperaturePaint[i].setColor(col);

                    p.lineTo(x, (float) (ytransformer * (maxTC - tc/10) / (maxTC - minTC) + margin));
                    canvas.drawPath(p, temperaturePaint[i]);
                    p.reset();
                    // The last piece leaves the path empty, because no moveTo follows it.
                    if (i != nmEnd) p.moveTo(x, (float) (ytransformer * (maxTC - tc/10) / (maxTC - minTC) + margin));
                }

                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(getDensityIndependentPixels(9));

                paint.setColor(textColorDark);
                paint.setStrokeWidth(getDensityIndependentPixels(lineWidths[0]));
                // Above 400 dp of width the label size goes up from 9 to 11 dp.
                if (width > getDensityIndependentPixels(400)) {
                    // wider screen -> svelte fonts at least
                    paint.setTextSize(getDensityIndependentPixels(11));
                }

                int oldy = 0, ytemp=0;
                String strTemp, lastTemp = "";
                // Labels are considered from the slot after j up to, but not including, nmEnd. The
                // neighbour values fall back to the current value at either end.
                for (i = j + 1; i < nmEnd; i++) {
                    tc = summaryTableItem.getVal(0, i);
                    float tcyesterday=0, tctomorrow=0;
                    if (i>j + 1) tcyesterday = summaryTableItem.getVal(0, i-1);
                    else tcyesterday = tc;
                    if (i<nmEnd-1) tctomorrow = summaryTableItem.getVal(0, i+1);
                    else tctomorrow = tc;
                    // The label top is the curve point shifted up by the margin and down by one
                    // dp; the text baseline is then placed one text height below it.
                    ytemp = (int) ((ytransformer * (maxTC - tc /10) / (maxTC - minTC) + margin) - ytransformer2 - margin);

                    // Labels the first slot and turning points where the rounded degree differs
                    // from the previous slot. A rise into a value not exceeded next is a peak, and
                    // a fall into one not undercut next is a trough. Example: 10, 12, 11 labels
                    // 12, while 10, 12, 13 does not.
                    if ((i == j + 1) || (Math.round(tc/10) != Math.round(tcyesterday/10) && ((Math.round(tcyesterday/10) >= Math.round(tc/10) || Math.round(tc/10) >= Math.round(tctomorrow/10)) && (Math.round(tcyesterday/10) <= Math.round(tc/10) || Math.round(tc/10) <= Math.round(tctomorrow/10))))) {
                        int x = (int) (i * (double)width / 23.);

                        strTemp = "" + Math.round(tc/10);
                        Rect tightBox = new Rect();
                        paint.getTextBounds(strTemp, 0, strTemp.length(), tightBox);
                        // Centres the label on the slot by moving it left by half its measured
                        // width.
                        x = (int) (x - tightBox.width()/2.);
                        int ytext = ytemp;
                        // When the temperature falls and this label would sit above the previous
                        // hour's position, it is drawn at the previous y instead.
                        if (tc<tcyesterday && ytemp<oldy) ytext = oldy;
                        if (strTemp != lastTemp) {
                            canvas.drawText(strTemp, x, ytext + tightBox.height(), paint);
                            lastTemp = strTemp;
                        }
                    }

                    oldy = ytemp;
                }

                p.reset();
                // The row-1 curve starts at j, the first drawable slot found for row 0, and is
                // drawn as a single grey line.
                tc = summaryTableItem.getVal(1, j);
                xstart = (float) (j * (double) width / 23);
                p.moveTo(xstart, (float) (ytransformer * (maxTC - tc/10) / (maxTC - minTC) + margin));

                for (i=j + 1; i<=nmEnd; i++) {
                    tc = summaryTableItem.getVal(1, i);
                    float x;
                    x = (float) (i * (double) width / 23);

                    int col = Color.argb(255, 106, 106, 106);

                    temperaturePaint[i] = new Paint();
                    temperaturePaint[i].setStyle(Paint.Style.STROKE);
                    temperaturePaint[i].setStrokeWidth(getDensityIndependentPixels(2));
                    temperaturePaint[i].setColor(col);

                    p.lineTo(x, (float) (ytransformer * (maxTC - tc/10) / (maxTC - minTC) + margin));
                    canvas.drawPath(p, temperaturePaint[i]);
                    p.reset();
                    if (i != nmEnd) p.moveTo(x, (float) (ytransformer * (maxTC - tc/10) / (maxTC - minTC) + margin));
                }
                canvas.drawPath(p, paint);

                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(getDensityIndependentPixels(9));

                paint.setColor(textColorDark);
                paint.setStrokeWidth(getDensityIndependentPixels(lineWidths[0]));
                if (width > getDensityIndependentPixels(400)) {
                    // wider screen -> svelte fonts at least
                    paint.setTextSize(getDensityIndependentPixels(11));
                }

                oldy = 0;
                ytemp=0;
                lastTemp = "";
                for (i = j + 1; i < nmEnd; i++) {

                    tc = summaryTableItem.getVal(1, i);
                    float tcyesterday=0, tctomorrow=0;
                    if (i>j + 1) tcyesterday = summaryTableItem.getVal(1, i-1);
                    else tcyesterday = tc;
                    if (i<nmEnd-1) tctomorrow = summaryTableItem.getVal(1, i+1);
                    else tctomorrow = tc;
                    // Row-1 labels sit 6 px below their curve point instead of using the row-0
                    // offsets.
                    ytemp = (int) (ytransformer * (maxTC - tc / 10) / (maxTC - minTC) + margin + 6);

                    // Same turning-point rule as for row 0, applied to row-1 values.
                    if ((i == j + 1) || (Math.round(tc/10) != Math.round(tcyesterday/10) && ((Math.round(tcyesterday/10) >= Math.round(tc/10) || Math.round(tc/10) >= Math.round(tctomorrow/10)) && (Math.round(tcyesterday/10) <= Math.round(tc/10) || Math.round(tc/10) <= Math.round(tctomorrow/10))))) {
                        int x = (int) (i * (double)width / 23.);

                        strTemp = "" + Math.round(tc/10);
                        Rect tightBox = new Rect();
                        paint.getTextBounds(strTemp, 0, strTemp.length(), tightBox);
                        x = (int) (x - tightBox.width()/2.);
                        int ytext = ytemp;
                        if (tc<tcyesterday && ytemp<oldy) ytext = oldy;
                        if (strTemp != lastTemp) {
                            canvas.drawText(strTemp, x, ytext + tightBox.height(), paint);
                            lastTemp = strTemp;
                        }
                    }

                    oldy = ytemp;
                }
            }

            // Rows 0 to 2 are drawn as filled areas in that order, each lighter than the next, so
            // each later row covers the earlier one where it lies inside it.
            if (summaryTableItem.type==Type.HISTOGRAM_PROB) {
                paint.setStyle(Paint.Style.FILL);

                // check is 0 value of first percentile
                nmEnd = summaryTableItem.getModelEnd(0);

                // check for (undefined) value of first slice (= 1st percentile), iterate over all (highest) probabilities
                int j=1;
                while (summaryTableItem.getVal(0, j-1)==999) j++;
                // As for the curves, leading 999 slots are skipped, and each row finds its own
                // first slot.
                tc = summaryTableItem.getVal(0, j-1);

                p.reset();

                // here j in iterator of the first percentile
                paint.setColor(Color.argb(255, 150, 178, 193));
                // Values are percentages, with 100 at the top. Example: height 120 px and 25 give
                // 120 * 75 / 100 = 90 px.
                float y = height * (100 - tc) / 100;    // 100-Y for 100% max
                p.moveTo((float) ((j-1) * (double) width / 23.), y);

                int i;
                for (i=j; i<=nmEnd; i++) {
                    // draw low probabilities, on top of those, higher ones will be printed (lower Z-layer)
                    tc = summaryTableItem.getVal(0, i);
                    float x = (float) (( (double) width / 23. ) * i);
                    y = height * (100 - tc) / 100;
                    p.lineTo(x, y);
                }
                // The right edge lies one slot past nmEnd of row 0, and all three areas close
                // there.
                float xend = (float) (( (double) width / 23. ) * (nmEnd + 1));
                float ybottom = height;
                // Going down to the bottom-right corner and then to the bottom-left corner closes
                // the shape, so the area under each curve is filled.
                p.lineTo(xend, ybottom);
                p.lineTo(0, ybottom);
                p.close();

                canvas.drawPath(p, paint);

                j=1;
                while (summaryTableItem.getVal(1, j-1)==999) j++;
                tc = summaryTableItem.getVal(1, j-1);
                p.reset();

                // now, j in iterator of second percentile;
                paint.setColor(Color.argb(255, 90, 160, 200));
                y = height * (100 - tc) / 100;    // 100-Y for 100% max
                p.moveTo((float) ((j-1) * (double) width / 23.), y);

                for (i=j; i<=nmEnd; i++) {
                    // draw low probabilities, on top of those, higher ones will be printed (lower Z-layer)
                    tc = summaryTableItem.getVal(1, i);
                    float x = (float) (( (double) width / 23. ) * i);
                    y = height * (100 - tc) / 100;
                    p.lineTo(x, y);
                }
                p.lineTo(xend, ybottom);
                p.lineTo(0, ybottom);
                p.close();
                canvas.drawPath(p, paint);


                j=1;
                while (summaryTableItem.getVal(2, j-1)==999) j++;
                tc = summaryTableItem.getVal(2, j-1);
                p.reset();

                // now, j in iterator of third percentile
                paint.setColor(Color.argb(255, 42, 121, 193));
                y = height * (100 - tc) / 100;    // 100-Y for 100% max
                p.moveTo((float) ((j-1) * (double) width / 23.), y);

                for (i=j; i<=nmEnd; i++) {
                    // draw low probabilities, on top of those, higher ones will be printed (lower Z-layer)
                    tc = summaryTableItem.getVal(2, i);
                    float x = (float) (( (double) width / 23. ) * i);
                    y = height * (100 - tc) / 100;
                    p.lineTo(x, y);
                }
                p.lineTo(xend, ybottom);
                p.lineTo(0, ybottom);
                p.close();

                canvas.drawPath(p, paint);

                // When row 0 ends before the last slot, a grey vertical line marks where its data
                // stops.
                if (nmEnd < 23) {
                    p.reset();
                    paint.setColor(Color.argb(255, 106, 106, 106));
                    paint.setStrokeWidth(getDensityIndependentPixels(1));
                    p.moveTo(xend, 0);
                    p.lineTo(xend, ybottom);
                    canvas.drawPath(p, paint);
                }
            }
        }

        // Draw the bar chart!
        else {
            // Bar rows draw three bands, each at its own quarter-height line, with values read as
            // signed levels from 1 to 8.
            paint.setStyle(Paint.Style.STROKE);
            int nmEnd;

            for (int i = 0; i < 3; i++) {

                float liney = (float) lineHeight * (i + 1);

                int x, j;
                // nmEnd bounds where a segment may start, but the extension loop below runs to
                // slot 23 regardless.
                nmEnd = summaryTableItem.getModelEnd(i);

                int pplevel;
                // Levels are painted from 1 upward, so thicker segments for higher levels cover
                // thinner ones. Example: 0, 2, 2, 3, 1, 0 draws slots 1 to 5 at level 1, 1 to 4 at
                // level 2 and 3 to 4 at level 3.
                for (pplevel = 1; pplevel <= 8; pplevel++) {

                    // from beginning to end of current slice, do
                    for (x = 0; x <= nmEnd; x++) {

                        // current pplevel found at x?
                        int temp = summaryTableItem.getVal(i, x);
                        if (Math.abs(temp) == pplevel) {        // current pixel right

                            // find ending x position
                            for (j = x + 1; j < 24; j++) {
                                // A segment grows while the absolute value stays at or above the
                                // current level and the sign does not change, so a sign flip
                                // splits it even at equal strength.
                                int temp2 = summaryTableItem.getVal(i, j);
                                if (Math.abs(temp2) < pplevel) break;
                                if ((temp<0) != (temp2<0) ) break;
                            }
                            float xstart, xend;
                            // j is exclusive, so the segment runs from slot x to the slot where
                            // the run broke; round caps make short runs visible.
                            xstart = (float) (x * (double) width / 24.);
                            xend = (float) (j * (double) width / 24.);
                            // The colour comes from the segment's first slot only.
                            paint.setColor(getColorForType(summaryTableItem, i, x));
                            paint.setStrokeCap(Paint.Cap.ROUND);        // the all-round cap
                            paint.setStrokeWidth(getDensityIndependentPixels(lineWidths[pplevel]));

                            // draw line
                            canvas.drawLine(xstart, liney, xend, liney, paint);
                            // continue at the slot that ended the segment
                            x = j - 1;
                        }

                    } // for x... do

                } // for pplevel = 1... 8 do

            }

            if (nerdMode) {
                for (int k=0; k<3; k++) {
                    nmEnd = summaryTableItem.getModelEnd(k);
                    // Starting from 999 labels slot 0 unless slot 0 itself holds 999.
                    int lastModel = 999;

                    float liney = (float) lineHeight * (k + 1);
                    paint.setColor(getResources().getColor(R.color.text_dark));
                    paint.setStyle(Paint.Style.FILL);

                    // find changes of model in the first percentile, put the name on the canvas
                    // this will show where the next model steps in
                    for (int x = 0; x < 24; x++) {

                        // current model switches?
                        int currentModel = summaryTableItem.usedModel[k][x];
                        if (currentModel != lastModel) {
                            double xf = (double) x * (double) width / 24.;
                            // Each label starts at the slot where usedModel changes for this band
                            // and sits on the band's baseline.
                            canvas.drawText(getNameOfModel(currentModel), (float) xf, liney, paint);
                            lastModel = currentModel;
                        } // if model has changed since...
                    } // for x... check

                } // k models
            } // if nerdMode
        }

        // draw line at time "now"
        if (summaryTableItem.dayNum == 0) {
            // Only today's row gets this marker, placed from the device's current hour and minute.
            Calendar calendar = Calendar.getInstance();
            int hOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            float minute = calendar.get(Calendar.MINUTE);
            // Example: 14:30 on a 480 px row gives 14.5 * 20 = 290 px.
            float xPositionOfNowLinear = (float) (hOfDay + minute/60.) * ((float) width/24.f);
            paint.setColor(Color.argb(76, 255, 0, 0));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(getDensityIndependentPixels(2));
            canvas.drawLine(xPositionOfNowLinear, 0, xPositionOfNowLinear, height, paint);
            paint.setStyle(Paint.Style.FILL);
            int nightCol = Color.argb(230,255,255,255);
            if (darkMode) nightCol = Color.argb(180,100,100,100);
            paint.setColor(nightCol);
            // A mostly opaque overlay, white or dark grey, fades everything left of the current
            // time.
            canvas.drawRect(0, 0, xPositionOfNowLinear, height, paint);
        }

        // draw the cell separator and finish
        drawCellSeparator(canvas, paint, 0, height, this.getWidth());
    }

    /**
     * Turns a source code from usedModel into a short label: 999 gives "Not set" and unknown codes
     * give "???".
     */
    private String getNameOfModel(int modelCode) {
        switch (modelCode) {
            case 0:
                return "SuperHD";
            case 1:
                return "ID2";
            case 2:
                return "ECMWF";
            case 11:
                return "ICON6";
            case 12:
                return "ICON";
            case 13:
                return "GFS";
            case 999:
                return "Not set";
            default:
                return "???";
        }
    }

    /**
     * The three constructors only pass through to View, so one view type works both from code and
     * from inflated layouts.
     */
    public GraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GraphView(Context c) { super(c); }

    public GraphView(Context c, AttributeSet attrs) { super(c, attrs); }

    /**
     * Converts dp to pixels for the current display density and truncates the result. Example: at
     * density 2.0, 11 dp gives 22 px, and 1.5 dp at density 1.0 gives 1 px.
     */
    private int getDensityIndependentPixels(float dip) {
        Resources r = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
    }
}
