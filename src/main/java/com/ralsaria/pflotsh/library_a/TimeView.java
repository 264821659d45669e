/*
 * Draws a horizontal row of circles, one slot per timeline image, and lets the user select a slot
 * by touch. There is one slot per history and future image plus one more. setImageCounts and reset
 * rebuild the ready and selectable flags and the x positions. The owner marks slots through
 * setLoaded, and a selection lands only on a ready slot that the delegate accepts in trySelect.
 * With a second finger down, touches become a scrub that reports a relative position to the
 * delegate's scrollTo instead of selecting a slot.
 */
package com.ralsaria.pflotsh.library_a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeView extends View {
    public interface TimeViewDelegate {
        boolean trySelect(int index, boolean imageAlreadyInBuffer);
        void scrollTo(double relX);
        DataListener getImageAt(int index);
    }
    /**
     * Indexed like positions. Only ready slots are drawn, and only ready slots can be selected.
     */
    public boolean[] imagesReady;
    public boolean[] imagesSelectable; // future images are deselectable

    TimeViewDelegate delegate;

    int numberOfHistoryImages; // means prerendered history, not the full history
    int numberOfFutureImages;

    /**
     * -1 means nothing is selected, the state reset leaves.
     */
    int selectedIndex;
    float touchRadius;
    final float minRadius = 5;
    /**
     * Zero means no offset is active, so an x of exactly 0 can never start one.
     */
    float touchOffset = 0;
    float[] positions;
    String LOG_TAG = "PflotshTimeView";

    public void setLoaded(int index, boolean markSelectable) {

        if(imagesReady == null) {
            return;
        }
        // The last valid index is length minus one. Any larger index is logged and dropped.
        if(imagesReady.length - 1 < index) { // allow last image!!
            Log.e(LOG_TAG, "**** Time view problems with imagesReady-length smaller then nr received");
            return;
        }
        // Until the slot at index numberOfHistoryImages is ready, updates for every other slot are
        // dropped, not queued, so that slot must be loaded first.
        if(!imagesReady[numberOfHistoryImages] && index != numberOfHistoryImages) {
            // history not yet buffered
            return;
        }
        if(markSelectable && imagesSelectable != null)
            imagesSelectable[index] = true;
        imagesReady[index] = true;
        invalidate();
    }

    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Example: history 2, future 5, width 800 and height 80 give n = 8, touchRadius 15, step 785/8
     * = 98.125 and positions 12.5, 110.625 and so on. The size is read when this runs, so the
     * positions fit only once the view is laid out.
     */
    public void reset() {
        selectedIndex = -1;
        int n = numberOfFutureImages + numberOfHistoryImages;
        n++;
        // Stops a negative total from producing an empty array or a negative array size.
        if(n < 1) n = 1;
        positions = new float[n];
        imagesReady = new boolean[n];
        imagesSelectable = new boolean[n];

        touchRadius = minRadius + getHeight() / 8.0f;
        float step = (getWidth() - touchRadius)/ n;
        for(int i = 0; i < n; i++)
            positions[i] = touchRadius - minRadius/2 + i * step;
        postInvalidate();

    }

    public void setImageCounts(int history, int future) {
        numberOfFutureImages = future;
        numberOfHistoryImages = history;
        reset();
    }

    /**
     * This sets the selection to slot n without checking that it is ready. The arrays keep their
     * old size until reset runs.
     */
    public void setNumberOfHistoryImages(int n) {
        numberOfHistoryImages = n;
        selectedIndex = n;
    }

    public void setNumberOfFutureImages(int n) {
        numberOfFutureImages = n;
    }

    public void setDelegate(TimeViewDelegate delegate) {
        this.delegate = delegate;
    }

    // manual click
    public void select(int index) {
        selectIndex(index, false);
    }

    // intelligently select an index, has checks
    public void selectIndex(int index, boolean imageBufferedAlready)
    {
        // Skips the delegate when nothing would change, when the index is past the end or when the
        // slot is not ready. The selection moves only if trySelect returns true.
        if(selectedIndex == index)
            return; // already selected
        if(index >= imagesReady.length) return;
        if(!imagesReady[index])
            return; // don't select non-rendered image


        if(delegate.trySelect(index, imageBufferedAlready)) {
            selectedIndex = index;
            invalidate();
        }
    }

    /**
     * Returns the index that ended up selected. Example: with ready flags [T,T,F,T], asking for 2
     * skips slot 2 and selects 3 if the delegate accepts it. If no slot from the index on is
     * accepted, the search restarts once from 0, and a search from 0 that finds nothing logs and
     * returns 0 without selecting.
     */
    public int selectNextAvailable(int index) {
        if (selectedIndex == index)
            return index; // already selected
        try {
            if (imagesReady[index]) {
                if (delegate.trySelect(index, false)) {
                    selectedIndex = index;
                    invalidate();
                    return index;
                }
            }
            for (int i = index; i < imagesReady.length; i++) {
                if (imagesReady[i]) {
                    if (delegate.trySelect(i, false)) {
                        selectedIndex = i;
                        invalidate();
                        return i;
                    }
                }
            }

            // nothing found from index on, retry from the start
            if (index == 0) {
                Log.e(LOG_TAG, "touchNextPossible: No index found");
                return 0;
            } else {
                return selectNextAvailable(0);
            }
        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
            return index;
        }
    }

    @Override
    protected void onDraw (Canvas canvas) {
        int grey = Color.argb(255,106, 106, 106);
        Paint paint = new Paint();
        paint.setColor(grey);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(minRadius);

        // Each circle is a third of the view height across, and half the height is its vertical
        // center.
        float circleRadius = getHeight() / 6.0f;

        int red = Color.parseColor("#FF1515");

        String lastDay = "";
        int i = 0;
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd", Locale.getDefault());
        SimpleDateFormat hourFormat = new SimpleDateFormat("HH", Locale.getDefault());

        if(positions != null) {
            for(float p: positions) {
                // With one slot or fewer, no slot circles are drawn, and only the red selection
                // marker below can appear.
                if(imagesReady == null || imagesReady.length <= 1) continue;
                if(!imagesReady[i]) {
                    i++;
                    continue; // make buffering images a visible transition
                }
                // A slot starts a new day when the day of month of its forecast time differs from
                // that of the last dated slot drawn. The first dated slot counts only if its hour
                // is 00, and a slot with no image or time stays false.
                boolean isNewDay = false;
                DataListener image = delegate.getImageAt(i);
                if(image != null) {
                    Calendar c = image.tForecast;
                    if (c != null) {
                        long time = c.getTimeInMillis();
                        String day = dayFormat.format(time);
                        if(!lastDay.equals(day)) {
                            isNewDay = true;
                        }
                        // edge case for first element if first element "00" then new day
                        if(lastDay == "") {
                            String hour = hourFormat.format(time);
                            isNewDay = hour.equals("00");
                        }
                        lastDay = day;

                    }
                }
                if(imagesSelectable[i]) {
                    paint.setColor(Color.WHITE);
                    paint.setStyle(Paint.Style.FILL);
                    // With fewer than 37 future images, every selectable slot gets a white disc.
                    // With more, only slots that start a day get one, and the rest show a tiny
                    // grey ring offset to the right, which keeps a dense row readable.
                    if(numberOfFutureImages < 37 || isNewDay) {
                        canvas.drawCircle(p, getHeight() / 2.0f, circleRadius, paint);
                    }else {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(grey);
                        canvas.drawCircle(p + minRadius + circleRadius / 2, getHeight() / 2.0f, circleRadius / 15, paint);

                    }
                    paint.setColor(grey);
                    paint.setStyle(Paint.Style.STROKE);
                } else {
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                }

                paint.setColor(grey);
                // The grey circle outlines the selected slot and fills slots that are not
                // selectable. Other selectable slots are outlined only when they also got the
                // white disc.
                if(i == selectedIndex || !imagesSelectable[i])
                    canvas.drawCircle(p, getHeight()/2.0f,  circleRadius, paint);
                else if(numberOfFutureImages < 37 || isNewDay)
                    canvas.drawCircle(p, getHeight()/2.0f,  circleRadius, paint);


                i++;
            }

            paint.setColor(red);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // Drawn last, so the red marker sits on top of the grey and white circles.
            if(selectedIndex != -1 && imagesReady[selectedIndex])
                canvas.drawCircle(positions[selectedIndex], getHeight()/2.0f,  circleRadius, paint);
        }
    }

    /**
     * Set when a second finger touches down and cleared when a non-primary finger lifts. ACTION_UP
     * leaves it unchanged.
     */
    boolean isScrubbing = false;

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float x, y;
        x = event.getX();
        y = event.getY();
        // Masking drops the pointer index bits, so the down and up actions of extra fingers match
        // their cases.
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        switch (action) {
            case MotionEvent.ACTION_POINTER_UP:
                isScrubbing = false;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                touchOffset = 0;
                break; // cancel all touch effects
            case MotionEvent.ACTION_POINTER_DOWN:
                isScrubbing = true;
                break;
            default:

                if (isScrubbing) {
                    // Example: x 400 on an 800 wide view gives 0.7, and x 700 gives 1.075, which
                    // is clamped to 1. The value sent is always between 0.2 and 1.
                    double relX = x / getWidth() + 0.2f;
                    if (relX > 1) relX = 1;
                    if (relX < 0.2f) relX = 0.2f;
                    delegate.scrollTo(relX);
                    break;
                }

                if(positions == null) return true;

                // make image nicer to touch by providing offset, since finger covers touch area
                if(y > getHeight()) {
                    // first touch above visible area
                    if(touchOffset == 0) touchOffset = x;
                } else {
                    // reset offset
                    touchOffset = 0;
                }
                // Once the finger slides below the view's bottom edge, the first x there is kept,
                // and later x values are pulled three quarters of the way toward it. For example,
                // offset 400 and x 480 give (480 + 1200) / 4 = 420, so the finger moves the
                // selection at a quarter of its own speed.
                if(touchOffset != 0)
                    x = (x + 3 * touchOffset)/4;

                int i = 0;
                // The first slot within touchRadius of x is selected, with true passed as the
                // buffered flag. A touch between slots selects nothing.
                for(float p: positions) {

                    if(x < p + touchRadius && x > p-touchRadius){
                        selectIndex(i, true); // manually buffer
                        break;
                    }
                    i++;
                }
        }
        return true;
    }
}
