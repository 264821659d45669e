/*
 * Draws weather layers on a canvas the size of the view and hit-tests map taps against them. The
 * layers are lightning, flood warnings, storm cells, coloured polygons, tropical storm tracks, a
 * grid of arrows or coloured cells, observation icons, and measurement and air-pollution labels.
 * setUp must run first: it creates the paints, reads the screen density and canvas size, and
 * copies the storm, flood and lightning arrays from a DataListener, whose bounds drive every
 * geographic-to-pixel mapping. onVisibilityChanged reloads the layer switches from shared
 * preferences. selectAt either opens a detail activity or sets an info text that onDraw shows as a
 * bubble, with a member slider that onTouchEvent updates. The label grids that the measurement and
 * air-pollution finders search are rebuilt by each onDraw.
 */
package com.ralsaria.pflotsh.library_a;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.ralsaria.pflotsh.library_a.summary.SummaryUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds both drawing state and selection state. Most fields are written by setUp,
 * onVisibilityChanged and selectAt, and read by onDraw, which runs on every invalidate().
 */
public class StormView extends View {
    /**
     * Supplies the visible bounds (lonWest, lonEast, latNorth, latSouth), zoom, polygons, grid,
     * observations and projection. It is null until setUp receives a non-null listener and again
     * after clearData; onDraw and the public finders return early while it is null.
     */
    private DataListener mapState;
    /**
     * These three arrays are copied from mapState in setUp, so they only change when setUp is
     * called again.
     */
    private Storm[] storms;
    private Flood[] floods;
    private Lightning[] lightnings;
    /**
     * Set only in setUp from getWidth()/getHeight(). Every lat/lon-to-pixel formula below scales
     * by these two values.
     */
    public int canvasWidth, canvasHeight;
    public float density;
    /**
     * These flags are filled from preferences in onVisibilityChanged. hasInfo is set by selectAt
     * when a bubble is shown and cleared by clearSelection; while it is true, the next tap with
     * popups enabled only clears the selection.
     */
    private boolean showLightning, showStorms, showFloods, showMeasurements, showAirPollution, hasInfo, onlyGroundLightning;
    /**
     * Each index picks which value getValue returns from a measurement or air-pollution entry.
     * airPollutionIndex is reset to 0 every time the view becomes visible.
     */
    private int measurementIndex, airPollutionIndex;
    /**
     * Set when a tropical storm point is tapped. onDraw then draws only the tracks that share its
     * name prefix, and draws this one in red.
     */
    private TropicalStorm selectedStorm;
    /**
     * Advanced by animateTask through -6..5 and added to each arrow's phase in the grid layer.
     */
    private int animationFrame = 0;
    /**
     * Keyed by drawable resource name. An entry is added on the first lookup and never removed
     * here.
     */
    HashMap<String,Bitmap> bitmapCache = new HashMap<>();

    /**
     * Resolves the name to a drawable id with getIdentifier and decodes it once. The result is
     * stored even when it is null, so containsKey stops a missing drawable from being looked up
     * again.
     */
    private Bitmap getCachedBitmap (String name) {
        if (bitmapCache.containsKey(name)) return bitmapCache.get(name);
        else {
            int resId;
            resId = getResources().getIdentifier(name, "drawable", getContext().getPackageName());
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
            bitmapCache.put(name, bitmap);
            return bitmap;
        }
    }

    /**
     * Used for inflation from layout XML. No paints exist until setUp runs, so onDraw depends on
     * setUp having been called.
     */
    public StormView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Linear map of longitude onto canvasWidth, rounded to the nearest pixel. When the view
     * crosses 180 (lonEast below lonWest), the right edge is moved up by 360. With a positive
     * lonWest, negative longitudes are moved up too. Example: lonWest 170, lonEast -170 and lon -175
     * on a 1000 px canvas give 1000 * (185 - 170) / (190 - 170) = 750.
     */
    private int lonToX (double lon) {
        double max = mapState.lonEast;
        double lon2 = lon;
        if (lon < 0 && mapState.lonWest > 0) lon2 = lon + 360; // special handling for Pacific
        if (max < mapState.lonWest) max += 360; // special handling for Pacific
        // Adding 0.5 before the int cast rounds to the nearest pixel only for non-negative
        // results; negative values are truncated toward zero instead.
        return (int) (canvasWidth * (lon2-mapState.lonWest) / (max - mapState.lonWest) + 0.5);
    }

    /**
     * Maps latitude linearly onto canvasHeight and then passes the row through mapState.rowLookup.
     * Example: latNorth 50, latSouth 40, height 1000 and lat 45 give row 500, and the method
     * returns rowLookup[500]. Rows outside the table, such as points north of the view, are
     * returned without the lookup.
     */
    private int latToY (double lat) {
        int y = (int) (canvasHeight * (mapState.latNorth-lat) / (mapState.latNorth - mapState.latSouth) + 0.5);
        if (y >= mapState.rowLookup.length || y < 0) return y;
        return mapState.rowLookup[y];
    }

    /**
     * Running minimum and maximum of the variant member values. They are reset to 99999/-99999 on
     * visibility and in clearSelection, and only widened in onDraw, so the range covers every
     * member seen since the last reset.
     */
    double variantMin;
    double variantMax;

    /**
     * Uses the same x formula as the slider drawing in onDraw and compares only the horizontal tap
     * position. Example: variantLeft 100, variantRight 500, padding 10, min 0, max 10 put member 5
     * at 100 + 10 + 380 * 0.5 = 300. A tap at 312 is 12 px away, under 2 * padding = 20, so it
     * qualifies. The nearest qualifying member wins, and -1 means none.
     */
    private int findNearestMember (float tapX, float tapY) {
        double range = variantMax - variantMin;
        double width = (variantRight - variantLeft - 2* variantPadding);
        int ret = -1;
        if (mapState.variants.members == null) return -1;
        double minDistance = 1000;
        for (int i = 0; i < mapState.variants.members.length; i++) {
            double value = mapState.variants.members[i];
            double x = variantLeft + variantPadding + width * (value - variantMin)/range;
            double tapDistance = Math.abs (x - tapX);
            if (tapDistance < 2 * variantPadding) {
                // tap must be near the member
                if (tapDistance < minDistance) {
                    minDistance = tapDistance;
                    ret = i;
                }
            }
        }
        return ret;
    }

    public Lightning findLightningAt (LatLng latLng) {
        if (mapState == null) return null;
        if (lightnings == null) return null;
        if (!showLightning) return null;
        // Converts a 30 px tolerance into degrees from the view size. Example: a 10° longitude
        // span on 1000 px gives 0.3°.
        double lonAllowance = (mapState.lonEast - mapState.lonWest) * 30 / getWidth();    // 30px wide
        double latAllowance = (mapState.latNorth - mapState.latSouth) * 30 / getHeight();
        // Returns the first strike in array order inside the box, not the nearest one. When only
        // ground strikes are shown, strikes with other type values are skipped.
        for (Lightning lightning : lightnings) {
            if ((lightning.type == 1 || !onlyGroundLightning) && latLng.longitude <= lightning.lon + lonAllowance && latLng.longitude >= lightning.lon - lonAllowance && latLng.latitude <= lightning.lat + latAllowance && latLng.latitude >= lightning.lat - latAllowance) {
                Log.v(logTag, "Lightning found: " + lightning);
                return lightning;
            }
        }
        return null;
    }

    /**
     * Returns {storm, point} or null. Among the storms with a point inside the tolerance box, a
     * storm with a strictly longer name replaces the current best. With equal lengths the first
     * one found stays, together with its first matching point.
     */
    public Object[] findTropicalStormAt (LatLng latLng) {
        if (mapState == null) return null;
        if (mapState.tropicalStorms == null) return null;
        double lonAllowance = (mapState.lonEast - mapState.lonWest) * 30 / getWidth();    // 30px wide
        double latAllowance = (mapState.latNorth - mapState.latSouth) * 30 / getHeight();
        TropicalStorm bestStorm = null;
        TropicalStorm.Point bestPoint = null;
        for (TropicalStorm tropicalStorm : mapState.tropicalStorms) {
            for (TropicalStorm.Point point : tropicalStorm.points) {
                if (latLng.longitude <= point.lon + lonAllowance && latLng.longitude >= point.lon - lonAllowance && latLng.latitude <= point.lat + latAllowance && latLng.latitude >= point.lat - latAllowance) {
                    Log.v(logTag, "Tropical Storm found: " + tropicalStorm);
                    if (bestStorm == null || tropicalStorm.stormname.length() > bestStorm.stormname.length()) {
                        bestStorm = tropicalStorm;
                        bestPoint = point;
                    }
                }
            }
        }
        if (bestStorm != null && bestPoint != null) return new Object[]{bestStorm, bestPoint};
        return null;
    }

    /**
     * Searches airPollutionGrid, which onDraw rebuilds with one label per screen cell. Only labels
     * that the last draw actually placed can be hit. The tolerance here is derived from
     * mapState.width/height.
     */
    public AirPollutionMeasurement findAirPollutionAt (LatLng latLng) {
        if (mapState == null) return null;
        double lonAllowance = (mapState.lonEast - mapState.lonWest) * 30 / mapState.width;
        double latAllowance = (mapState.latNorth - mapState.latSouth) * 30 / mapState.height;
        if (airPollutionGrid == null || !showAirPollution) return null;
        for (AirPollutionMeasurement airPollution : airPollutionGrid) {
            if (airPollution != null && airPollution.measurementValues != null && airPollution.getValue (airPollutionIndex) != null &&  !airPollution.getValue (airPollutionIndex).equals("") &&
                    latLng.longitude <= airPollution.lon + lonAllowance && latLng.longitude >= airPollution.lon - lonAllowance && latLng.latitude <= airPollution.lat + latAllowance && latLng.latitude >= airPollution.lat - latAllowance)
                return airPollution;

        }
        return null;
    }

    /**
     * A flood is hit when the tap is within the tolerance of the centre of its polygon's bounding
     * box. With an empty polygon the sentinel bounds stay in place and their midpoint is 0,0.
     */
    public Flood findFloodAt (LatLng latLng) {
        if (mapState == null) return null;
        double lonAllowance = (mapState.lonEast - mapState.lonWest) * 30 / mapState.width;
        double latAllowance = (mapState.latNorth - mapState.latSouth) * 30 / mapState.height;
        if (floods == null || !showFloods) return null;
        for (Flood flood : floods) {
            double latMax = -100, lonMax = -200, latMin = 100, lonMin = 200;
            for (FloodPolygon point : flood.polygon) {   // Compute bounding rect
                if (point.lon > lonMax) lonMax = point.lon;
                if (point.lon < lonMin) lonMin = point.lon;
                if (point.lat > latMax) latMax = point.lat;
                if (point.lat < latMin) latMin = point.lat;
            }
            double lon = (lonMax + lonMin) / 2;
            double lat = (latMax + latMin) / 2;
            if (latLng.longitude <= lon + lonAllowance && latLng.longitude >= lon - lonAllowance && latLng.latitude <= lat + latAllowance && latLng.latitude >= lat - latAllowance) {
                return flood;
            }
        }
        return null;
    }

    /**
     * Builds a label such as "12:34:56 <strength> -25kA (<type>)". The strength word comes from
     * the absolute amplitude: at least 100, at least 40, at least 7, at least 3, else unknown.
     */
    public String formatLightning (Lightning lightning) {
        double stromstaerke = lightning.amplitude;
        if (stromstaerke < 0) stromstaerke = - stromstaerke;
        String strike = getContext().getString(R.string.lightning_unknown);
        if (stromstaerke >= 100) strike = getContext().getString(R.string.lightning_violent);
        else if (stromstaerke >= 40) strike = getContext().getString(R.string.lightning_heavy);
        else if (stromstaerke >= 7) strike = getContext().getString(R.string.lightning_medium);
        else if (stromstaerke >= 3) strike = getContext().getString(R.string.lightning_weak);
        String type = getContext().getString(R.string.intracloud);
        if (lightning.type == 1) type = getContext().getString(R.string.cloud_to_ground);
        // Fields are read from fixed character positions: year 0-3, month 4-5, day 6-7, hour 9-10,
        // minute 12-13, second 15-16, with one separator character between date and time fields. A
        // shorter string throws.
        Calendar timeOfStrike = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        timeOfStrike.set(Calendar.YEAR, Integer.parseInt(lightning.timeString.substring(0, 4)));
        timeOfStrike.set(Calendar.MONTH, Integer.parseInt(lightning.timeString.substring(4, 6)) - 1);
        timeOfStrike.set(Calendar.DATE, Integer.parseInt(lightning.timeString.substring(6, 8)));
        timeOfStrike.set(Calendar.HOUR_OF_DAY, Integer.parseInt(lightning.timeString.substring(9, 11)));
        timeOfStrike.set(Calendar.MINUTE, Integer.parseInt(lightning.timeString.substring(12, 14)));
        timeOfStrike.set(Calendar.SECOND, Integer.parseInt(lightning.timeString.substring(15, 17)));
        // The calendar is filled in UTC, but this formatter has no time zone set and so prints the
        // device's default zone.
        String timeString = new SimpleDateFormat("HH:mm:ss", Locale.US).format(timeOfStrike.getTime());
        return String.format("%s %s %.0fkA (%s)", timeString, strike, lightning.amplitude, type);
    }

    /**
     * Like findAirPollutionAt, this only finds labels that the last onDraw wrote into
     * measurementGrid, and it returns nothing while measurements are hidden.
     */
    public Measurement findMeasurementAt (LatLng latLng) {
        if (mapState == null) return null;
        double lonAllowance = (mapState.lonEast - mapState.lonWest) * 30 / mapState.width;
        double latAllowance = (mapState.latNorth - mapState.latSouth) * 30 / mapState.height;
        if (measurementGrid == null || !showMeasurements) return null;
        for (Measurement measurement : measurementGrid) {
            if (measurement != null && measurement.measurementValues != null && measurement.getValue (measurementIndex) != null &&  !measurement.getValue (measurementIndex).equals("") &&
                    latLng.longitude <= measurement.lon + lonAllowance && latLng.longitude >= measurement.lon - lonAllowance && latLng.latitude <= measurement.lat + latAllowance && latLng.latitude >= measurement.lat - latAllowance)
                return measurement;

        }
        return null;
    }

    /**
     * Tests each storm at (lon_p2, lat_p2), the point where onDraw places the storm icon, rather
     * than at the circle centre.
     */
    public Storm findStormAt (LatLng latLng) {
        if (mapState == null) return null;
        double lonAllowance = (mapState.lonEast - mapState.lonWest) * 30 / mapState.width;
        double latAllowance = (mapState.latNorth - mapState.latSouth) * 30 / mapState.height;
        if (storms == null) return null;
        for (Storm storm : storms) {
            double lon = storm.lon_p2, lat = storm.lat_p2;
            Log.v(logTag, "Checking storm: " + lon);
            if (latLng.longitude <= lon + lonAllowance && latLng.longitude >= lon - lonAllowance && latLng.latitude <= lat + latAllowance && latLng.latitude >= lat - latAllowance) return storm;
        }
        return null;
    }

    /**
     * Treats the key as the name of a string resource. When no resource matches (id 0), the key
     * itself is returned, so raw legend text still shows.
     */
    public String getLocalizedString(String key) {
        Resources res = getResources();
        int resId = res.getIdentifier (key , "string", getContext().getPackageName());
        if (resId == 0) return key;
        return getContext().getString(resId);
    }

    /**
     * Created once in setUp. The three extra paints draw the fading ends of the animated grid
     * arrows.
     */
    Paint mainPaint, paintThick, paintMedium, paintThin;
    int variantOffset;
    int variantLeft;
    int variantRight;
    /**
     * Runs the blink and animation runnables on the looper of the thread that built the view, so
     * each invalidate() comes from that thread.
     */
    final Handler handler = new Handler();
    /**
     * Toggles the blink phase that hides category-0 strikes. It is rescheduled only from the
     * dense-lightning branch of onDraw, so blinking lasts only while that branch keeps drawing.
     */
    Runnable blinkTask = new Runnable() {
        public void run() {
            blinkOn = ! blinkOn;
            invalidate();
        }
    };
    float variantPadding;
    /**
     * Drops the selection and its bubble text and then requests a redraw.
     */
    Runnable clearTask = new Runnable() {
        public void run() {
            selectedLatLng = null;
            infoText = null;
            invalidate();
        }
    };
    /**
     * Cycles animationFrame through the twelve values -6..5. At the 100 ms spacing used in onDraw,
     * one full cycle takes 1.2 s.
     */
    Runnable animateTask = new Runnable() {
        public void run() {
            animationFrame++;
            if (animationFrame >= 6) animationFrame = -6;
            invalidate();
        }
    };
    /**
     * A Boolean so that null means the night mode has not been read yet. setUp reads it once from
     * the configuration's uiMode.
     */
    Boolean darkMode = null;

    /**
     * selectedLatLng anchors the info bubble. touchPoint is its screen position from the last
     * draw, and onTouchEvent uses it to locate the slider.
     */
    LatLng selectedLatLng = null;
    Point touchPoint;
    LatLng markerLatLng = null;
    String infoText = "";
    String logTag = "pflotshstorm";
    /**
     * Both grids are indexed as yy * 10 + xx with each index in 0..9, so only the first 100 slots
     * are ever written.
     */
    Measurement measurementGrid[];
    AirPollutionMeasurement airPollutionGrid[];
    boolean blinkOn = true;
    /**
     * Multiplier in 0..1 applied to the alpha of the polygon, track and grid layers through
     * setPolygonAlpha.
     */
    double polygonAlpha = 1;

    @Override
    protected void onDraw(Canvas canvas) {
        // Layers are painted in a fixed order, so later ones cover earlier ones: lightning,
        // floods, storms, polygons, outlines, tracks, grid, observations, labels, marker and
        // finally the bubble.
        if (mapState == null) return;
        mainPaint.setColor(Color.WHITE);
        mainPaint.setStrokeWidth(2 * density);
        mainPaint.setStyle(Paint.Style.STROKE);
        if (lightnings != null && showLightning && lightnings.length != 0) {
            // draw lightning
            if (lightnings.length < 1500 && mapState.zoom > 10) {  // PERFORMANCE
                for (Lightning lightning : lightnings) {
                    if (lightning.type == 1 || !onlyGroundLightning) {
                        // Strike positions use a plain linear mapping, without the 180° handling
                        // of lonToX or the row lookup of latToY.
                        double x = canvasWidth * (lightning.lon - mapState.lonWest) / (mapState.lonEast - mapState.lonWest);
                        double y = canvasHeight * (mapState.latNorth - lightning.lat) / (mapState.latNorth - mapState.latSouth);
                        // A 20 px margin keeps icons that are partly off screen.
                        if (x < -20 || x > canvasWidth + 20 || y < -20 || y > canvasHeight + 20) continue;
                        // The character encodes the strike type and polarity and is used only to
                        // choose one of four icons.
                        String sign;
                        if (lightning.type == 1) {
                            if (lightning.amplitude >= 0) sign = "+";
                            else sign = "-";
                        } else {
                            if (lightning.amplitude >= 0) sign = ".";
                            else sign = ",";
                        }
                        if (mapState.zoom > 10) {
                            Bitmap blitz = null;
                            switch (sign.charAt(0)) {
                                case '+':
                                    blitz = getCachedBitmap("erdblitzpos");
                                    break;
                                case '-':
                                    blitz = getCachedBitmap("erdblitzneg");
                                    break;
                                case '.':
                                    blitz = getCachedBitmap("wolkenblitzpos");
                                    break;
                                case ',':
                                    blitz = getCachedBitmap("wolkenblitzneg");
                                    break;
                            }
                            // h is half the icon size, so each icon covers a 40 dp square centred
                            // on the strike.
                            double h = 20 * density;
                            canvas.drawBitmap(blitz, null, new Rect((int) (x - h), (int) (y - h), (int) (x + h), (int) (y + h)), mainPaint);
                        } else {
                            if (lightning.category == 0 && !blinkOn) continue;
                            int color;
                            switch (lightning.category) {
                                case 0:
                                    color = Color.WHITE;
                                    mapState.hasGroundStrikes = true;
                                    break;
                                case 1:
                                    color = Color.argb(255, 255, 253, 133);
                                    break;
                                case 2:
                                    color = Color.argb(255, 255, 253, 56);
                                    break;
                                case 3:
                                    color = Color.argb(255, 254, 215, 49);
                                    break;
                                case 4:
                                    color = Color.argb(255, 253, 177, 42);
                                    break;
                                case 5:
                                    color = Color.argb(255, 253, 140, 37);
                                    break;
                                default:
                                    color = Color.WHITE;
                                    break;
                            }
                            mainPaint.setColor(color);
                            mainPaint.setStyle(Paint.Style.FILL);
                            if (lightning.category == 0) mainPaint.setColor(Color.BLACK);
                            else mainPaint.setColor(Color.WHITE);
                            mainPaint.setStyle(Paint.Style.STROKE);
                            canvas.drawRect(new Rect((int) (x - 3 * density), (int) (y - 3 * density), (int) (x + 3 * density), (int) (y + 3 * density)), mainPaint);
                            mainPaint.setColor(color);
                            mainPaint.setStyle(Paint.Style.FILL);
                            canvas.drawRect(new Rect((int) (x - 3 * density), (int) (y - 3 * density), (int) (x + 3 * density), (int) (y + 3 * density)), mainPaint);
                        }
                    }
                }
            } else {
                // one lightning per cell of a 30 x 30 grid
                Lightning squaresWhite[] = new Lightning[1600];
                // Separate arrays let each cell keep its first category-0 strike and its first
                // other strike independently of each other.
                Lightning squaresBlack[] = new Lightning[1600];
                for (Lightning lightning : lightnings) {
                    if ((lightning.type != 1 && onlyGroundLightning)) continue;
                    double x = canvasWidth * (lightning.lon - mapState.lonWest) / (mapState.lonEast - mapState.lonWest);
                    double y = canvasHeight * (mapState.latNorth - lightning.lat) / (mapState.latNorth - mapState.latSouth);
                    // The pixel position is stored on the strike so that the drawing loops below
                    // can reuse it without recomputing.
                    lightning.x = x;
                    lightning.y = y;
                    if (x < -20 || x > canvasWidth + 20 || y < -20 || y > canvasHeight + 20) continue;
                    // During the off half of the blink, category-0 strikes are not placed at all.
                    if (lightning.category == 0 && !blinkOn) continue;
                    // Cell index is the pixel divided by one thirtieth of the canvas. Example:
                    // width 1080 and x 500 give 500 / 36 = 13.9, so column 13. The clamps below
                    // catch the 20 px margins.
                    int xx = (int) (x / (canvasWidth / 30.0));
                    int yy = (int) (y / (canvasHeight / 30.0));
                    if (xx > 29) xx = 29;
                    if (yy > 29) yy = 29;
                    if (xx < 0) xx = 0;
                    if (yy < 0) yy = 0;
                    if (lightning.category == 0) {
                        if (squaresWhite[yy * 30 + xx] == null) squaresWhite[yy * 30 + xx] = lightning;
                    } else {
                        if (squaresBlack[yy * 30 + xx] == null) squaresBlack[yy * 30 + xx] = lightning;
                    }
                }
                // Category-0 squares are drawn only in the on phase, so they blink. The other
                // squares below are drawn in every frame.
                if (blinkOn) {
                    for (Lightning lightning : squaresWhite) {
                        if (lightning == null) continue;
                        {
                            mainPaint.setColor(Color.BLACK);
                            mainPaint.setStyle(Paint.Style.STROKE);
                            canvas.drawRect(new Rect((int) (lightning.x - 3 * density), (int) (lightning.y - 3 * density), (int) (lightning.x + 3 * density), (int) (lightning.y + 3 * density)), mainPaint);
                            mainPaint.setColor(Color.WHITE);
                            mainPaint.setStyle(Paint.Style.FILL);
                            canvas.drawRect(new Rect((int) (lightning.x - 3 * density), (int) (lightning.y - 3 * density), (int) (lightning.x + 3 * density), (int) (lightning.y + 3 * density)), mainPaint);
                        }
                    }
                }
                // Each square gets a white outline and then a fill coloured by its category.
                for (Lightning lightning : squaresBlack) {
                    if (lightning == null) continue;
                    {
                        mainPaint.setColor(Color.WHITE);
                        mainPaint.setStyle(Paint.Style.STROKE);
                        canvas.drawRect(new Rect((int) (lightning.x - 3 * density), (int) (lightning.y - 3 * density), (int) (lightning.x + 3 * density), (int) (lightning.y + 3 * density)), mainPaint);
                        int color;
                        switch (lightning.category) {
                            case 0:
                                color = Color.WHITE;
                                mapState.hasGroundStrikes = true;
                                break;
                            case 1:
                                color = Color.argb(255, 255, 253, 133);
                                break;
                            case 2:
                                color = Color.argb(255, 255, 253, 56);
                                break;
                            case 3:
                                color = Color.argb(255, 254, 215, 49);
                                break;
                            case 4:
                                color = Color.argb(255, 253, 177, 42);
                                break;
                            case 5:
                                color = Color.argb(255, 253, 140, 37);
                                break;
                            default:
                                color = Color.WHITE;
                                break;
                        }
                        mainPaint.setColor(color);
                        mainPaint.setStyle(Paint.Style.FILL);
                        canvas.drawRect(new Rect((int) (lightning.x - 3 * density), (int) (lightning.y - 3 * density), (int) (lightning.x + 3 * density), (int) (lightning.y + 3 * density)), mainPaint);
                    }
                }
                // Removing the task before posting keeps at most one toggle pending, and each
                // redraw in this branch schedules the next toggle 500 ms later.
                handler.removeCallbacks(blinkTask);
                handler.postDelayed(blinkTask, 500);
            }
        }
        // Floods are drawn in two passes, so that every warning icon sits above all the hatched
        // tiles.
        if (floods != null && showFloods) {
            for (Flood flood : floods) {
                double latMax = -100, lonMax = -200, latMin = 100, lonMin = 200;
                for (FloodPolygon floodPolygon : flood.polygon) {
                    if (floodPolygon.lon > lonMax) lonMax = floodPolygon.lon;
                    if (floodPolygon.lon < lonMin) lonMin = floodPolygon.lon;
                    if (floodPolygon.lat > latMax) latMax = floodPolygon.lat;
                    if (floodPolygon.lat < latMin) latMin = floodPolygon.lat;
                }
                // A flood is skipped when its bounding box lies wholly outside the visible bounds.
                if (latMin > mapState.latNorth || latMax < mapState.latSouth || lonMax < mapState.lonWest || lonMin > mapState.lonEast) continue;
                int x1 = (int) ((canvasWidth) * (lonMin - mapState.lonWest) / (mapState.lonEast - mapState.lonWest));
                int y1 = (int) (canvasHeight * (mapState.latNorth - latMin) / (mapState.latNorth - mapState.latSouth));
                int x2 = (int) ((canvasWidth) * (lonMax - mapState.lonWest) / (mapState.lonEast - mapState.lonWest));
                int y2 = (int) (canvasHeight * (mapState.latNorth - latMax) / (mapState.latNorth - mapState.latSouth));
                // The tile drawable is chosen by warning level, for example warning level 2 gives
                // the name floodtile_2.
                Bitmap tile = getCachedBitmap("floodtile_"+flood.warning_level);
                BitmapDrawable drawable = new BitmapDrawable(getResources(), tile);
                // The target density changes the scale at which the repeating tile is laid out,
                // and alpha 127 draws it about half transparent.
                drawable.setTargetDensity(getResources().getDisplayMetrics().densityDpi / 8);
                drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                drawable.setBounds(new Rect(x1, y1, x2, y2));
                drawable.setAlpha(127);
                drawable.draw(canvas);
            }
            for (Flood flood : floods) {
                double latMax = -100, lonMax = -200, latMin = 100, lonMin = 200;
                for (FloodPolygon floodPolygon : flood.polygon) {
                    if (floodPolygon.lon > lonMax) lonMax = floodPolygon.lon;
                    if (floodPolygon.lon < lonMin) lonMin = floodPolygon.lon;
                    if (floodPolygon.lat > latMax) latMax = floodPolygon.lat;
                    if (floodPolygon.lat < latMin) latMin = floodPolygon.lat;
                }
                if (latMin > mapState.latNorth || latMax < mapState.latSouth || lonMax < mapState.lonWest || lonMin > mapState.lonEast) continue;
                // The icon is centred on the mean of the two box edges in pixels. Example: left
                // edge 100 and right edge 300 give x = 200.
                int x = (int) ((canvasWidth) * (lonMin - mapState.lonWest) / (mapState.lonEast - mapState.lonWest) +
                        (canvasWidth) * (lonMax - mapState.lonWest) / (mapState.lonEast - mapState.lonWest)) / 2;
                int y = (int) (canvasHeight * (mapState.latNorth - latMin) / (mapState.latNorth - mapState.latSouth) +
                        canvasHeight * (mapState.latNorth - latMax) / (mapState.latNorth - mapState.latSouth)) / 2;
                int h = (int) (20 * density);
                Bitmap icon = getCachedBitmap("floodwarn");
                canvas.drawBitmap(icon, null, new Rect(x - h, y - h, x + h, y + h), mainPaint);
            }
        }
        if (storms != null && showStorms) {
            for (Storm storm : storms) {
                // A storm is drawn only when its centre lies strictly inside the visible bounds.
                if (storm.lon <= mapState.lonWest || storm.lon >= mapState.lonEast || storm.lat <= mapState.latSouth || storm.lat >= mapState.latNorth) continue;
                double x = canvasWidth * (storm.lon - mapState.lonWest) / (mapState.lonEast - mapState.lonWest);
                double y = canvasHeight * (mapState.latNorth - storm.lat) / (mapState.latNorth - mapState.latSouth);
                double x_p2 = canvasWidth * (storm.lon_p2 - mapState.lonWest) / (mapState.lonEast - mapState.lonWest);
                double y_p2 = canvasHeight * (mapState.latNorth - storm.lat_p2) / (mapState.latNorth - mapState.latSouth);
                // The circle is centred on (lon, lat), and its radius is the pixel distance to the
                // p2 point, so the circle passes through the icon position.
                double distance = Math.sqrt((x_p2 - x) * (x_p2 - x) + (y_p2 - y) * (y_p2 - y));
                if (storm.intensity.equals("moderate")) mainPaint.setColor(Color.parseColor("#FF8C00"));
                else if (storm.intensity.equals("heavy")) mainPaint.setColor(Color.RED);
                else mainPaint.setColor(Color.parseColor("#800080"));
                mainPaint.setStrokeWidth(3 * density);
                mainPaint.setStyle(Paint.Style.STROKE);
                canvas.drawOval(new RectF((float) (x - distance), (float) (y - distance), (float) (x + distance), (float) (y + distance)), mainPaint);
                // The forecast point is joined to p2 by a line, and it also fixes the direction of
                // the arcs drawn below.
                double x2 = canvasWidth * (storm.forecast_lon - mapState.lonWest) / (mapState.lonEast - mapState.lonWest);
                double y2 = canvasHeight * (mapState.latNorth - storm.forecast_lat) / (mapState.latNorth - mapState.latSouth);
                double h = 20 * density;
                canvas.drawLine((float) (x_p2), (float) (y_p2), (float) (x2), (float) (y2), mainPaint);
                // d is one 4.7th of the p2-to-forecast length and spaces the four arcs outward
                // from the circle.
                double d = Math.sqrt((x2 - x_p2) * (x2 - x_p2) + (y2 - y_p2) * (y2 - y_p2));
                d /= 4.7;
                double alpha;
                // alpha is the screen angle in radians from the centre to the forecast point. atan
                // covers the right half, and the left half adds or subtracts π. Since screen y
                // grows downward, the angles run clockwise, which matches drawArc.
                if (x2 - x >= 0) alpha = Math.atan((y2 - y)/(x2 - x));
                else {
                    if (x2 == x) {
                        if (y2 - y >= 0) alpha = Math.PI;
                        else alpha = -Math.PI;
                    }
                    else {
                        if (y2 - y >= 0) alpha = Math.PI + Math.atan((y2 - y) / (x2 - x));
                        else alpha = -Math.PI + Math.atan((y2 - y) / (x2 - x));
                    }
                }
                // Each sweep in degrees equals twice the radian offset of its start: 0.5, 0.3, 0.2
                // and 0.14 rad, so every arc is centred on alpha. The arcs get narrower as their
                // radius grows by d each step.
                canvas.drawArc(new RectF((float) (x - distance - d), (float) (y - distance - d), (float) (x + distance + d), (float) (y + distance + d)),
                        (float) (180 / Math.PI * (alpha - 0.25)), 28.64789f, false, mainPaint);
                canvas.drawArc(new RectF((float) (x - distance - 2 * d), (float) (y - distance - 2 * d), (float) (x + distance + 2 * d), (float) (y + distance + 2 * d)),
                        (float) (180 / Math.PI * (alpha - 0.15f)), 17.188736f, false, mainPaint);
                canvas.drawArc(new RectF((float) (x - distance - 3 * d), (float) (y - distance - 3 * d), (float) (x + distance + 3 * d), (float) (y + distance + 3 * d)),
                        (float) (180 / Math.PI * (alpha - 0.1f)), 11.459156f, false, mainPaint);
                canvas.drawArc(new RectF((float) (x - distance - 4 * d), (float) (y - distance - 4 * d), (float) (x + distance + 4 * d), (float) (y + distance + 4 * d)),
                        (float) (180 / Math.PI * (alpha - 0.07f)), 8.021409f, false, mainPaint);

                Bitmap sturmpflotsch = getCachedBitmap("sturmpflotsch");
                canvas.drawBitmap(sturmpflotsch, null, new Rect((int) (x_p2 - h), (int) (y_p2 - h), (int) (x_p2 + h), (int) (y_p2 + h)), mainPaint);
                // Rotation icons are added only for these three levels. The drawable name is built
                // from the level, for example rotation_heavy_pos.
                if (storm.rotation_level_pos != null && (storm.rotation_level_pos.equals("moderate") || storm.rotation_level_pos.equals("heavy") || storm.rotation_level_pos.equals("extreme"))) {
                    double xMike = canvasWidth * (storm.rotation_nullrad_pos_meanlon - mapState.lonWest) / (mapState.lonEast - mapState.lonWest);
                    double yMike = canvasHeight * (mapState.latNorth - storm.rotation_nullrad_pos_meanlat) / (mapState.latNorth - mapState.latSouth);
                    Bitmap mike = getCachedBitmap("rotation_"+storm.rotation_level_pos+"_pos");
                    canvas.drawBitmap(mike, null, new Rect((int) (xMike - 20 * density), (int) (yMike - 20 * density), (int) (xMike + 20 * density), (int) (yMike + 20 * density)), mainPaint);
                }
                if (storm.rotation_level_neg != null && (storm.rotation_level_neg.equals("moderate") || storm.rotation_level_neg.equals("heavy") || storm.rotation_level_neg.equals("extreme"))) {
                    double xMike = canvasWidth * (storm.rotation_nullrad_neg_meanlon - mapState.lonWest) / (mapState.lonEast - mapState.lonWest);
                    double yMike = canvasHeight * (mapState.latNorth - storm.rotation_nullrad_neg_meanlat) / (mapState.latNorth - mapState.latSouth);
                    Bitmap mike = getCachedBitmap("rotation_"+storm.rotation_level_neg+"_neg");
                    canvas.drawBitmap(mike, null, new Rect((int) (xMike - 20 * density), (int) (yMike - 20 * density), (int) (xMike + 20 * density), (int) (yMike + 20 * density)), mainPaint);
                }
            }
        }
        if (mapState.polygons != null) {
            Path path = new Path();
            mainPaint.setStyle(Paint.Style.FILL);

            // This clip is not restored, so it also applies to every layer drawn after the
            // polygons.
            canvas.clipRect(0, 0, canvasWidth, canvasHeight);
            int greyLevel = 0;
            // For these products polygons are drawn in grey, with greyLevel = 255 or 76 chosen by
            // the maptype preference and opacity taken from the legend. greyLevel = 0 keeps each
            // polygon's own colour.
            if (mapState.subtype.endsWith("Csfc100") || mapState.subtype.equals("combi1") || mapState.subtype.equals("combi2") || mapState.subtype.equals("combi4")) {
                boolean hybrid = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("com.acme.pflotshstorm.maptype", false);
                if (hybrid) greyLevel = 255; else greyLevel=76;
            }

            for (Polygon polygon : mapState.polygons) {
                // Background polygons and pure black ones are skipped, and bounding-box culling
                // follows. Longitude is culled only when the view does not cross 180°.
                if (polygon.isBackground(mapState.subtype)) continue;
                if (polygon.red == 0 && polygon.green == 0 && polygon.blue == 0) continue;
                if (polygon.north < mapState.latSouth || polygon.south > mapState.latNorth) continue;
                if (mapState.lonEast > mapState.lonWest)  // CROSS 180 not Pacific
                    if (polygon.east < mapState.lonWest || polygon.west > mapState.lonEast) continue;
                if (greyLevel > 0) {
                    // The first word of the legend sets the opacity out of 120. Example: "60 mm"
                    // gives 255 * 60 / 120 = 127 at polygonAlpha 1. If the first word is negative,
                    // as in "-10 to 20", the third word (20) is used instead.
                    String [] legendWords = polygon.legend.split(" ");
                    int legendValue = (int) Double.parseDouble(legendWords[0]);
                    if (legendValue < 0) legendValue = (int) Double.parseDouble(legendWords[2]);
                    mainPaint.setColor(Color.argb((int)(255*legendValue/120.0*polygonAlpha), greyLevel, greyLevel, greyLevel));
                } else mainPaint.setColor(Color.argb((int)(255*.7*polygonAlpha), (int) (255*polygon.red), (int) (255*polygon.green), (int) (255*polygon.blue)));
                path.reset();
                for (int i = 0; i < polygon.lat.length; i++) {
                    double x = lonToX(polygon.lon[i]);
                    double y = latToY(polygon.lat[i]);
                    if (i == 0) {
                        path.moveTo((int) x, (int) y);
                    } else if (i != polygon.lat.length - 1) { // if not the last point, just draw a line
                        if (!isOnScreen(lonToX(polygon.lon[i]), latToY(polygon.lat[i])) && !isOnScreen(lonToX(polygon.lon[i - 1]), latToY(polygon.lat[i-1])) &&
                                isOnScreen(x, y) && !isOnScreen(lonToX(polygon.lon[i + 1]), latToY(polygon.lat[i+1]))) continue;
                        path.lineTo((int) x, (int) y);
                    } else {
                        path.lineTo((int) x, (int) y);  // last point
                    }
                }
                // Closing the path joins the last vertex back to the first before the fill.
                path.close();
                canvas.drawPath(path, mainPaint);
            }
        }

        // These polygons are filled in their own colour at half opacity and get the same culling
        // as the layer above.
        if (mapState.kml2Polygons != null) {
            Path path = new Path();
            mainPaint.setStyle(Paint.Style.FILL);
            for (Polygon polygon : mapState.kml2Polygons) {
                if (polygon.isBackground(mapState.subtype)) continue;
                if (polygon.red == 0 && polygon.green == 0 && polygon.blue == 0) continue;
                if (polygon.north < mapState.latSouth || polygon.south > mapState.latNorth) continue;
                if (mapState.lonEast > mapState.lonWest)  // CROSS 180 not Pacific
                    if (polygon.east < mapState.lonWest || polygon.west > mapState.lonEast) continue;
                mainPaint.setColor(Color.argb((int)((255*.5)*polygonAlpha), (int) (255*polygon.red), (int) (255*polygon.green), (int) (255*polygon.blue)));
                path.reset();
                for (int i = 0; i < polygon.lat.length; i++) {
                    double x = lonToX(polygon.lon[i]);
                    double y = latToY(polygon.lat[i]);
                    if (i == 0) {
                        path.moveTo((int) x, (int) y);
                    } else if (i != polygon.lat.length - 1) { // if not the last point, just draw a line
                        if (!isOnScreen(lonToX(polygon.lon[i]), latToY(polygon.lat[i])) && !isOnScreen(lonToX(polygon.lon[i - 1]), latToY(polygon.lat[i-1])) &&
                                isOnScreen(x, y) && !isOnScreen(lonToX(polygon.lon[i + 1]), latToY(polygon.lat[i+1]))) continue;
                        path.lineTo((int) x, (int) y);
                    } else {
                        path.lineTo((int) x, (int) y);   // last point
                    }
                }
                path.close();
                canvas.drawPath(path, mainPaint);
            }
        }

        // Outlines are stroked in grey and left unclosed, so each ring is drawn as an open line.
        if (mapState.defaultPolygons != null) {
            Path path = new Path();
            mainPaint.setStyle(Paint.Style.STROKE);
            mainPaint.setStrokeWidth(1.5f * density);
            mainPaint.setColor(Color.argb((int)(229*polygonAlpha), 106, 106, 106));
            for (Polygon polygon : mapState.defaultPolygons) {
                if (polygon.north < mapState.latSouth || polygon.south > mapState.latNorth) continue;
                if (mapState.lonEast > mapState.lonWest)  // CROSS 180 not Pacific
                    if (polygon.east < mapState.lonWest || polygon.west > mapState.lonEast) continue;
                for (int i = 0; i < polygon.lat.length; i++) {
                    double x = lonToX(polygon.lon[i]);
                    double y = latToY(polygon.lat[i]);
                    if (i == 0) {
                        path.moveTo((int) x, (int) y);
                    } else {
                        path.lineTo((int) x, (int) y);
                    }
                }
                canvas.drawPath(path, mainPaint);
            }
        }

        if (mapState.tropicalStorms != null) {
            for (TropicalStorm tropicalStorm : mapState.tropicalStorms) {
                // With a storm selected, only tracks whose name starts with the selected name's
                // part before the first '_' are drawn. Selecting NAME_2 keeps NAME_1, NAME_2 and
                // so on.
                if (selectedStorm == null || tropicalStorm.stormname.startsWith(selectedStorm.stormname.split("_")[0])) {
                    // -1 marks that no earlier point has been drawn yet, so the first point of a
                    // track gets a dot but no line.
                    double oldX = -1, oldY = -1, oldUnixTime = -1;
                    for (TropicalStorm.Point point : tropicalStorm.points) {
                        double x = lonToX(point.lon);
                        double y = latToY(point.lat);
                        long unixtime = point.unixtime;
                        // The loop stops at the first point more than one canvas size beyond any
                        // edge, and later points of that track are not drawn.
                        if (x < -canvasWidth || x > 2 * canvasWidth || y < -canvasHeight || y > 2 * canvasHeight) break;
                        double windSpeedKm = point.ws10m * 3.6; // m/s to km/h
                        // Consecutive points are joined only when they are less than 43300 s
                        // apart, which is 12 hours plus 100 s.
                        if (oldX != -1 && (unixtime - oldUnixTime) < 43300) {
                            if (this.selectedStorm == tropicalStorm) {
                                mainPaint.setARGB((int) (polygonAlpha * 255 * .8), 255, 0, 0); // RED
                            } else
                                mainPaint.setARGB((int) (polygonAlpha * 255 * .8), 190, 190, 190); // GREY
                            canvas.drawLine ((float) oldX, (float) oldY, (float) x, (float) y, mainPaint);
                        }

                        // The dot colour comes from the wind speed band. Example: 30 m/s is 108
                        // km/h, which falls into the band below 119.
                        if (windSpeedKm < 63)
                            mainPaint.setARGB((int) (polygonAlpha * 255 * .8), 5, 107, 111);
                        else if (windSpeedKm < 82)
                            mainPaint.setARGB((int) (polygonAlpha * 255 * .8), 7, 152, 51);
                        else if (windSpeedKm < 100)
                            mainPaint.setARGB((int) (polygonAlpha * 255 * .8), 8, 175, 21);
                        else if (windSpeedKm < 119)
                            mainPaint.setARGB((int) (polygonAlpha * 255 * .8), 64, 196, 12);
                        else if (windSpeedKm < 131)
                            mainPaint.setARGB((int) (polygonAlpha * 255 * .8), 125, 215, 8);
                        else if (windSpeedKm < 142)
                            mainPaint.setARGB((int) (polygonAlpha * 255 * .8), 156, 225, 6);
                        else if (windSpeedKm < 154)
                            mainPaint.setARGB((int) (polygonAlpha * 255 * .8), 187, 234, 4);
                        else if (windSpeedKm < 162)
                            mainPaint.setARGB((int) (polygonAlpha * 255 * .8), 218, 244, 2);
                        else if (windSpeedKm < 170)
                            mainPaint.setARGB((int) (polygonAlpha * 255 * .8), 255, 246, 0);
                        else if (windSpeedKm < 178)
                            mainPaint.setARGB((int) (polygonAlpha * 255 * .8), 255, 220, 0);
                        else if (windSpeedKm < 194)
                            mainPaint.setARGB((int) (polygonAlpha * 255 * .8), 255, 174, 0);
                        else if (windSpeedKm < 209)
                            mainPaint.setARGB((int) (polygonAlpha * 255 * .8), 255, 99, 0);
                        else if (windSpeedKm < 230)
                            mainPaint.setARGB((int) (polygonAlpha * 255 * .8), 230, 0, 20);
                        else if (windSpeedKm < 251)
                            mainPaint.setARGB((int) (polygonAlpha * 255 * .8), 188, 0, 54);
                        else if (windSpeedKm < 275)
                            mainPaint.setARGB((int) (polygonAlpha * 255 * .8), 146, 0, 88);
                        else
                            mainPaint.setARGB((int) (polygonAlpha * 255 * .8), 104, 0, 122);

                        canvas.drawCircle((float) x, (float) y, (float) (5 * density), mainPaint);
                        oldX = x;
                        oldY = y;
                        oldUnixTime = unixtime;
                    }
                }
            }
        }

        // The four values give the pixel size of one grid cell at the view's top-left corner.
        if (mapState.grid != null) {
            int mx1 = lonToX(mapState.lonWest);
            int my1 = latToY(mapState.latNorth);
            int mx2 = lonToX(mapState.lonWest + mapState.grid.lonres);
            int my2 = latToY(mapState.latNorth - mapState.grid.latres);
            mainPaint.setStyle(Paint.Style.FILL);
            // Every subtype outside this list draws animated direction arrows; the listed ones
            // draw coloured cells instead.
            if (!mapState.subtype.equals("WW_ECMWFinst") && !mapState.subtype.equals("WIWWsfc2") && !mapState.subtype.equals("combi2") && !mapState.subtype.equals("combi4")) {
                double dy = my2 - my1;
                double dx = mx2 - mx1;
                // length is the cell diagonal divided by 2.5. Example: a 20 × 20 px cell gives
                // 28.3 / 2.5 = 11.3. At density 3 the minimum is 30, so factor doubles to 4 (45.3
                // px). Only every fourth row and column is then drawn.
                double length = Math.sqrt(dy * dy + dx * dx) / 2.5;
                // arrows and grid spacing are scaled by powers of two until they are long enough
                double factor = 1;
                while (length * factor < density * 10.0) factor *= 2;
                mainPaint.setStrokeWidth(2 * density);
                mainPaint.setColor(Color.argb((int) (polygonAlpha * 255), 106, 106, 106));
                mainPaint.setStrokeCap(Paint.Cap.ROUND);
                // Trail paints get 40, 60 and 80 % of the main alpha, so the segment ends fade.
                paintThick.setColor(Color.argb((int) (polygonAlpha * .4 * 255), 106, 106, 106));
                paintThick.setStrokeWidth(1.5f * density);
                paintThick.setStrokeCap(Paint.Cap.ROUND);
                paintMedium.setColor(Color.argb((int) (polygonAlpha * .6 * 255), 106, 106, 106));
                paintMedium.setStrokeWidth(1.6f * density);
                paintMedium.setStrokeCap(Paint.Cap.ROUND);
                paintThin.setColor(Color.argb((int) (polygonAlpha * .8 * 255), 106, 106, 106));
                paintThin.setStrokeWidth(1.8f * density);
                paintThin.setStrokeCap(Paint.Cap.ROUND);

                // count runs through 0..11 from cell to cell and offsets each arrow's phase, so
                // neighbouring arrows do not pulse in step.
                int count = 0;
                {
                    // Start at the grid row and column just inside the view's top-left corner. The
                    // step count is truncated toward zero: north 60, latNorth 47.3 and latres 0.5
                    // give n = 25.4, so the first row is 60 - 25 * 0.5 = 47.5.
                    double n = (mapState.grid.north - mapState.latNorth) / mapState.grid.latres;
                    double lat = mapState.grid.north - ((int) (n)) * mapState.grid.latres;
                    n = (mapState.lonWest - mapState.grid.west) / mapState.grid.lonres;
                    double lon = mapState.grid.west + ((int) (n)) * mapState.grid.lonres;
                    // When the view crosses 180°, a positive start longitude is moved down by 360
                    // so that the loop can count up to lonEast.
                    if (lon > 0 && mapState.lonEast < 0) lon -= 360; // special handling for Pacific
                    for (double y = lat; y > mapState.latSouth; y -= mapState.grid.latres * factor) {
                        for (double x = lon; x < mapState.lonEast; x += mapState.grid.lonres * factor) {
                            count++;
                            if (count >= 12) count = 0;
                            double val = mapState.grid.getVal(y, x);
                            if (mapState.grid == null) return; // data may have been cleared meanwhile
                            int gx = lonToX(x);
                            int gy = latToY(y);
                            // Values of -1 and below mean no data. Otherwise 180 is added and the
                            // result is wrapped into 0..360. With sin for x and -cos for y, 0°
                            // points up the screen, so a value of 0 draws pointing down.
                            if (val > -1) {
                                val += 180;
                                if (val > 360) val = val - 360;
                                double angle = val * Math.PI / 180;
                                double dirX = Math.sin(angle);
                                double dirY = -Math.cos(angle);
                                // k is the frame plus count, wrapped into -6..5. The dash covers
                                // thirds k to k+1 of length along the direction. Example: frame 2
                                // and count 5 give 7, which wraps to -5 and uses paintMedium.
                                int k = animationFrame + count;
                                while (k >= 6) k -= 12;
                                float x1 = (float) (gx + k * dirX * factor * length / 3);
                                float y1 = (float) (gy + k * dirY * factor * length / 3);
                                float x2 = (float) (gx + (k + 1) * dirX * factor * length / 3);
                                float y2 = (float) (gy + (k + 1) * dirY * factor * length / 3);
                                if (k == -6 || k == 5) canvas.drawLine(x1, y1, x2, y2, paintThick);
                                else if (k == -5 || k == 4) canvas.drawLine(x1, y1, x2, y2, paintMedium);
                                else if (k == -4 || k == 3) canvas.drawLine(x1, y1, x2, y2, paintThin);
                                else canvas.drawLine(x1, y1, x2, y2, mainPaint);

                                // A second dash six steps out of phase gives each arrow two moving
                                // dashes.
                                k = animationFrame + 6 + count;
                                while (k >= 6) k -= 12;
                                x1 = (float) (gx + k * dirX * factor * length / 3);
                                y1 = (float) (gy + k * dirY * factor * length / 3);
                                x2 = (float) (gx + (k + 1) * dirX * factor * length / 3);
                                y2 = (float) (gy + (k + 1) * dirY * factor * length / 3);
                                if (k == -6 || k == 5) canvas.drawLine(x1, y1, x2, y2, paintThick);
                                else if (k == -5 || k == 4) canvas.drawLine(x1, y1, x2, y2, paintMedium);
                                else if (k == -4 || k == 3) canvas.drawLine(x1, y1, x2, y2, paintThin);
                                else canvas.drawLine(x1, y1, x2, y2, mainPaint);
                            }
                        }
                    }
                }
                // While the arrow grid is drawn, the next animation frame is scheduled 100 ms
                // later.
                handler.removeCallbacks(animateTask);
                handler.postDelayed(animateTask, 100);
            } else {
                double yRes = my2 - my1;
                double xRes = mx2 - mx1;
                // A negative cell width, which can happen across 180°, is replaced by the cell
                // height.
                if (xRes < 0) xRes = yRes;
                {
                    double n = (mapState.grid.north - mapState.latNorth) / mapState.grid.latres;
                    double lat = mapState.grid.north - ((int) (n)) * mapState.grid.latres;
                    n = (mapState.lonWest - mapState.grid.west) / mapState.grid.lonres;
                    double lon = mapState.grid.west + ((int) (n)) * mapState.grid.lonres;
                    if (lon > 0 && mapState.lonEast < 0) lon -= 360; // special handling for Pacific
                    for (double y = lat; y > mapState.latSouth; y -= mapState.grid.latres) {
                        for (double x = lon; x < mapState.lonEast; x += mapState.grid.lonres) {
                            if (mapState.grid == null) return; // data may have been cleared meanwhile
                            double val = mapState.grid.getVal(y, x);
                            // Cells at .11 and below stay empty. Other values are coloured by
                            // their integer part, and codes not listed are drawn red.
                            if (val > .11) {
                                switch ((int) val) {
                                    case 1:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 153), 253, 245, 74));
                                        break;
                                    case 2:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 153), 110, 250, 112));
                                        break;
                                    case 3:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 153), 60, 191, 62));
                                        break;
                                    case 4:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 153), 16, 129, 18));
                                        break;
                                    case 5:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 153), 253, 143, 41));
                                        break;
                                    case 6:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 153), 198, 8, 19));
                                        break;
                                    case 7:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 153), 82, 240, 253));
                                        break;
                                    case 8:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 153), 75, 191, 252));
                                        break;
                                    case 9:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 153), 56, 106, 186));
                                        break;
                                    case 10:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 153), 255, 216, 184));
                                        break;
                                    case 11:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 153), 253, 151, 69));
                                        break;
                                    case 12:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 153), 248, 128, 248));
                                        break;
                                    case 13:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 153), 184, 40, 186));
                                        break;
                                    case 17:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 76), 253, 139, 254));
                                        break;
                                    case 21:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 60), 96, 255, 97));
                                        break;
                                    case 22:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 76), 102, 191, 252));
                                        break;
                                    case 23:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 90), 252, 220, 193));
                                        break;
                                    case 24:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 90), 255, 159, 161));
                                        break;
                                    case 45:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 153), 253, 245, 74));
                                        break;
                                    case 48:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 153), 228, 224, 142));
                                        break;
                                    case 61:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 153), 110, 250, 112));
                                        break;
                                    case 63:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 153), 60, 191, 62));
                                        break;
                                    case 65:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 127), 16, 129, 18));
                                        break;
                                    case 66:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 153), 249, 121, 125));
                                        break;
                                    case 67:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 153), 198, 8, 19));
                                        break;
                                    case 68:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 153), 255, 216, 184));
                                        break;
                                    case 69:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 153), 253, 151, 69));
                                        break;
                                    case 71:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 153), 82, 240, 253));
                                        break;
                                    case 73:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 153), 75, 191, 252));
                                        break;
                                    case 75:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 153), 56, 106, 186));
                                        break;
                                    case 95:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 153), 251, 102, 252));
                                        break;
                                    case 97:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 153), 184, 40, 186));
                                        break;
                                    default:
                                        mainPaint.setColor(Color.argb((int) (polygonAlpha * 255), 255, 0, 0));
                                        break;
                                }
                                double gx = lonToX(x);
                                double gy = latToY(y);
                                // Each cell rectangle is shrunk by half a pixel on every side,
                                // leaving thin gaps between cells.
                                canvas.drawRect ((float) (gx - xRes/2 + .5), (float) (gy - yRes/2 + .5),(float) (gx + xRes/2 - .5), (float) (gy + yRes/2 - .5), mainPaint);
                            }
                        }
                    }
                }
            }
        }

        if (mapState.observations != null) {
            float radius = density * 20;
            for (Observation observation : mapState.observations) {
                String stringTime = observation.reported_time;
                // The last five characters are cut off before parsing, and the result has to be a
                // time stamp that SummaryUtils accepts.
                stringTime = stringTime.substring(0, stringTime.length() - 5);
                Calendar cal = SummaryUtils.getCalendarFromISOTimeStamp(stringTime);
                // Only observations strictly before the forecast time and at most 120 minutes
                // older than it are shown.
                if (!mapState.tForecast.after(cal)) continue;
                long millisecondsAgo = mapState.tForecast.getTimeInMillis() - cal.getTimeInMillis();
                if (millisecondsAgo > 1000 * 60 * 120) continue;
                double x = lonToX(observation.longitude);
                double y = latToY(observation.latitude);
                // For these two codes the observation time in UTC decimal hours is compared with
                // the sun times. Example: 18:30 gives 18.5. Appending "n" changes the stored code,
                // so on later draws it no longer matches and the suffix is not added twice.
                if (observation.report_code.equals("c0") || observation.report_code.equals("c1")) { // night variant of the icon
                    double sunriseTime = WeatherHelper.computeSunTime(cal, observation.latitude, observation.longitude, true);
                    double sunsetTime = WeatherHelper.computeSunTime(cal, observation.latitude, observation.longitude, false);
                    SimpleDateFormat sdf = new SimpleDateFormat("H:m");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String hourMinute[] = sdf.format(new Date(cal.getTimeInMillis())).split(":");
                    double utcHours = Float.parseFloat(hourMinute[0]) + Float.parseFloat(hourMinute[1]) / 60.0f;
                    if (utcHours < sunriseTime || utcHours > sunsetTime) observation.report_code += "n";
                }
                Bitmap icon = getCachedBitmap("obs_"+observation.report_code);
                if (icon != null) {
                    // Opacity falls linearly over 180 minutes. Example: 60 minutes gives 0.67,
                    // about 170. At the 120-minute cutoff it is still a third.
                    float alphaF = 1 - (float) (millisecondsAgo) / (1000 * 60 * 180);
                    if (alphaF > 1) alphaF = 1;
                    int alpha = (int) (255 * alphaF);
                    mainPaint.setAlpha(alpha);
                    canvas.drawBitmap(icon, null, new Rect((int) (x - radius), (int) (y - radius), (int) (x + radius), (int) (y + radius)), mainPaint);
                }
            }
            // The alpha is reset because the same paint is used for the layers that follow.
            mainPaint.setAlpha(255);
        }

        if (showMeasurements) {
            if (mapState.measurements != null) {
                // The grid is rebuilt on every draw, so the finder only sees this draw's labels.
                // The first measurement with a value in each tenth-of-screen cell is drawn, and
                // the rest of that cell is skipped.
                measurementGrid = new Measurement[100 * 100];
                for (Measurement measurement : mapState.measurements) {
                    double x = lonToX(measurement.lon);
                    double y = latToY(measurement.lat);
                    if (measurement.measurementValues != null && measurement.getValue (measurementIndex) != null &&  !measurement.getValue (measurementIndex).equals("")) {
                        int xx = (int) (x / (canvasWidth / 10.0));
                        int yy = (int) (y / (canvasHeight / 10.0));
                        if (xx > 9) xx = 9;
                        if (yy > 9) yy = 9;
                        if (xx < 0) xx = 0;
                        if (yy < 0) yy = 0;
                        if (measurementGrid == null) break;
                        if (measurementGrid[yy * 10 + xx] == null) {
                            measurementGrid[yy * 10 + xx] = measurement;
                            mainPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                            mainPaint.setTypeface(Typeface.DEFAULT);
                            mainPaint.setTextSize(10 * density);
                            mainPaint.setStrokeWidth(.5f * density);
                            if (darkMode) mainPaint.setColor(Color.argb(230, 100, 100, 100));
                            else mainPaint.setColor(Color.argb(230, 255, 255, 255));
                            mainPaint.setTextAlign(Paint.Align.CENTER);
                            canvas.drawCircle((float) x, (float) y, 15 * density, mainPaint);
                            if (darkMode) mainPaint.setColor(Color.WHITE);
                            else mainPaint.setColor(Color.BLACK);
                            // Moves the baseline by half of ascent plus descent to centre the text
                            // vertically. Example: ascent -28 and descent 7 put the baseline 10.5
                            // px below y.
                            int textY = (int) (y - (mainPaint.descent() + mainPaint.ascent()) / 2);
                            canvas.drawText(measurement.getValue (measurementIndex), (float) x, textY, mainPaint);
                        }
                    }
                }
            }
        }

        if (showAirPollution) {
            if (mapState.airPollution != null) {
                // Same layout as the measurements, one label per cell, with a fixed light fill and
                // black text.
                airPollutionGrid = new AirPollutionMeasurement[10000];
                for (AirPollutionMeasurement airPollution : mapState.airPollution) {
                    double x = lonToX(airPollution.lon);
                    double y = latToY(airPollution.lat);
                    if (airPollution.measurementValues != null && airPollution.getValue (airPollutionIndex) != null &&  !airPollution.getValue (airPollutionIndex).equals("")) {
                        int xx = (int) (x / (canvasWidth / 10.0));
                        int yy = (int) (y / (canvasHeight / 10.0));
                        if (xx > 9) xx = 9;
                        if (yy > 9) yy = 9;
                        if (xx < 0) xx = 0;
                        if (yy < 0) yy = 0;
                        if (airPollutionGrid[yy * 10 + xx] == null) {
                            airPollutionGrid[yy * 10 + xx] = airPollution;
                            mainPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                            mainPaint.setTypeface(Typeface.DEFAULT);
                            mainPaint.setTextSize(10 * density);
                            mainPaint.setStrokeWidth(.5f * density);
                                mainPaint.setColor(Color.argb(255, 220, 225, 166));
                            mainPaint.setTextAlign(Paint.Align.CENTER);
                            canvas.drawCircle((float) x, (float) y, 15 * density, mainPaint);
                                mainPaint.setColor(Color.BLACK);
                            int textY = (int) (y - (mainPaint.descent() + mainPaint.ascent()) / 2);
                            canvas.drawText(airPollution.getValue (airPollutionIndex), (float) x, textY, mainPaint);
                        }
                    }
                }
            }
        }

        // The marker is a red X with a 3 dp half-size at the projected location.
        if (markerLatLng != null) {
            Point targetLocation = mapState.getProjection().toScreenLocation(markerLatLng);
            int squareSize = (int) (3 * density);
            mainPaint.setColor(Color.RED);
            mainPaint.setStrokeWidth(2 * density);
            mainPaint.setStyle(Paint.Style.FILL);
            canvas.drawLine(targetLocation.x - squareSize, targetLocation.y - squareSize, targetLocation.x + squareSize, targetLocation.y + squareSize, mainPaint);
            canvas.drawLine(targetLocation.x - squareSize, targetLocation.y + squareSize, targetLocation.x + squareSize, targetLocation.y - squareSize, mainPaint);
        }

        if (selectedLatLng != null) {   // selected from map
            mainPaint.setColor(Color.WHITE);
            mainPaint.setStyle(Paint.Style.FILL);
            mainPaint.setAntiAlias(true);
            // touchPoint is stored for onTouchEvent. If the selection has scrolled off screen, it
            // is cleared and drawing stops here.
            touchPoint = mapState.getProjection().toScreenLocation(selectedLatLng);
            if (touchPoint.x < 0 || touchPoint.y < 0 || touchPoint.x > getWidth() || touchPoint.y > getHeight()) {
                clearSelection();
                return;
            }
            int pinHeight = (int) (20 * density);
            if (infoText == null) return;
            if (darkMode) mainPaint.setColor(Color.WHITE); else mainPaint.setColor(Color.BLACK);
            mainPaint.setTextSize(14 * density);
            mainPaint.setTextAlign(Paint.Align.LEFT);
            Rect textRect = new Rect();
            mainPaint.getTextBounds(infoText, 0, infoText.length(), textRect);
            int textWidth = textRect.width();
            int drawX = touchPoint.x;
            // Variants dialog width is the view width minus 70 dp, and when that exceeds 500 dp it
            // becomes 450 dp. Example: density 3 and width 2000 give 1790, which is over 1500, so
            // 1350.
            if (mapState.variants != null) {    // dialog
                variantOffset = (int) (density * 90);
                int width = (int) (getWidth() - 70 * density);
                if (width > 500 * density) width = (int) (450 * density);
                drawX = touchPoint.x;
                // Near the left edge the dialog starts at 40 dp, unless the touch itself is left
                // of 40 dp. Near the right edge it ends 30 dp inside the view, moved out again
                // when the touch is within 30 dp of the edge. Elsewhere it is centred on the
                // touch.
                if (drawX - width / 2 < 40 * density) {
                    if (drawX >= (int) (40 * density)) drawX = (int) (40 * density);
                }
                else if (drawX - width / 2 + width > getWidth()) {
                    drawX = getWidth() - width - (int) (30* density );
                    if (touchPoint.x > getWidth() - (int) (30 * density)) drawX += (int) (30 * density);
                }
                else drawX = drawX - width / 2;
                Bitmap icon = getCachedBitmap("variantlinks");
                // The frame is built from left, centre and right bitmaps, and a pointer icon is
                // drawn at the touch point.
                canvas.drawBitmap(icon, null, new Rect(drawX - pinHeight/2 - pinHeight, touchPoint.y - variantOffset - pinHeight, drawX + pinHeight/2, touchPoint.y - pinHeight), mainPaint);
                icon = getCachedBitmap("variantcenter");
                canvas.drawBitmap(icon, null, new Rect(drawX, touchPoint.y - variantOffset - pinHeight, drawX +width, touchPoint.y - pinHeight), mainPaint);
                icon = getCachedBitmap("variantrechts");
                canvas.drawBitmap(icon, null, new Rect(drawX + width - pinHeight, touchPoint.y - variantOffset - pinHeight, drawX + width + pinHeight, touchPoint.y - pinHeight), mainPaint);
                icon = getCachedBitmap("infodown");
                canvas.drawBitmap(icon, null, new Rect(touchPoint.x - pinHeight/2, touchPoint.y - pinHeight - 5, touchPoint.x + pinHeight/2, touchPoint.y - 5), mainPaint);
                canvas.drawText(infoText, drawX + width/2 - textWidth / 2, touchPoint.y - pinHeight * 7 /4, mainPaint);
                if (mapState.variants == null) return;
                if (mapState.variants.members == null) return;
                for (double x : mapState.variants.members) {
                    if (x < variantMin) variantMin = x;
                    if (x > variantMax) variantMax = x;
                }
                // These values are kept so that findNearestMember and onTouchEvent map touches
                // with the same geometry as this drawing.
                variantLeft = drawX;
                variantRight = drawX + width - pinHeight;
                variantPadding = 10 * density;
                StringBuilder sb  = new StringBuilder();
                Formatter formatter = new Formatter(sb);
                if (mapState.polygons == null) return;
                // The end labels convert the member extremes through the first polygon's getValue.
                // The Formatter appends to sb, so sb is cleared between values.
                formatter.format ("%.1f", mapState.polygons.get(0).getValue (variantMin, mapState.subtype));
                String min = sb.toString();
                sb.setLength(0);
                formatter.format ("%.1f", mapState.polygons.get(0).getValue (variantMax, mapState.subtype));
                String max = sb.toString();
                mainPaint.setTextSize(10 * density);
                mainPaint.getTextBounds(max, 0, max.length(), textRect);
                int maxWidth = textRect.width();
                double range = variantMax - variantMin;
                double width2 = (variantRight - variantLeft - 2* variantPadding);
                double chosenX = -1;
                if (mapState.variants.chosenMemberIndex != -1) {
                    double variant = mapState.variants.members[mapState.variants.chosenMemberIndex];
                    chosenX = variantLeft + variantPadding + width2 * (variant - variantMin)/range;
                }
                // With no member chosen, both end labels are drawn. Otherwise each is drawn only
                // if the chosen member's label will not overlap it.
                if (chosenX == -1) {  // no member chosen
                    canvas.drawText(min, variantLeft + variantPadding - maxWidth / 2f, touchPoint.y - variantOffset + variantPadding * 0.5f, mainPaint); // same below
                    canvas.drawText(max, variantRight - variantPadding - maxWidth / 2f, touchPoint.y - variantOffset + variantPadding * 0.5f, mainPaint);
                } else {
                    if (chosenX > variantLeft + variantPadding + maxWidth * 1.5f) canvas.drawText(min, variantLeft + variantPadding - maxWidth / 2f, touchPoint.y - variantOffset + variantPadding * 0.5f, mainPaint);
                    if (chosenX < variantRight - variantPadding - maxWidth) canvas.drawText(max, variantRight - variantPadding - maxWidth / 2f, touchPoint.y - variantOffset + variantPadding * 0.5f, mainPaint);
                }
                // Clearing sb ensures that the chosen value formatted below starts from an empty
                // string.
                sb.setLength(0);
                mainPaint.setColor (getContext().getResources().getColor(R.color.pflotshred_a));
                mainPaint.setStyle(Paint.Style.FILL);
                // Every member is drawn as a circle in the app colour, and the chosen one is then
                // redrawn in red with its value above it.
                for (int i = 0; i < mapState.variants.members.length; i++) {
                    double variant = mapState.variants.members[i];
                    double x = variantLeft + variantPadding + width2 * (variant - variantMin)/range;
                    canvas.drawCircle ((float) x, (float) touchPoint.y - variantOffset + 2.5f * variantPadding, variantPadding, mainPaint);
                }
                if (mapState.variants.chosenMemberIndex != -1) {
                    mainPaint.setColor (Color.RED);
                    double variant = mapState.variants.members[mapState.variants.chosenMemberIndex];
                    double x = variantLeft + variantPadding + width2 * (variant - variantMin)/range;
                    canvas.drawCircle ((float) x, (float) touchPoint.y - variantOffset + 2.5f * variantPadding, variantPadding, mainPaint);
                    formatter.format ("%.1f", mapState.polygons.get(0).getValue (variant, mapState.subtype));
                    String m = sb.toString();
                    mainPaint.getTextBounds(m, 0, m.length(), textRect);
                    canvas.drawText(m, (float) (x - textRect.width()/2f), touchPoint.y - variantOffset + variantPadding * 0.5f, mainPaint);
                }
                return;
            }
            // A plain bubble that would pass the right edge is shifted left so that its text stays
            // inside the view.
            if (drawX + textWidth + pinHeight > getWidth()) {
                if (touchPoint.x + pinHeight > getWidth()) drawX = getWidth() - textWidth;
                else drawX = getWidth() - textWidth - pinHeight;
            }
            Bitmap icon = getCachedBitmap("infolinks");
            canvas.drawBitmap(icon, null, new Rect(drawX - pinHeight/2 - pinHeight, touchPoint.y - pinHeight * 3, drawX + pinHeight/2, touchPoint.y - pinHeight), mainPaint);
            icon = getCachedBitmap("infocenter");
            canvas.drawBitmap(icon, null, new Rect(drawX, touchPoint.y - pinHeight * 3, drawX + textWidth, touchPoint.y - pinHeight), mainPaint);
            icon = getCachedBitmap("inforechts");
            canvas.drawBitmap(icon, null, new Rect(drawX + textWidth - pinHeight, touchPoint.y - pinHeight * 3, drawX + textWidth + pinHeight, touchPoint.y - pinHeight), mainPaint);
            icon = getCachedBitmap("infodown");
            canvas.drawBitmap(icon, null, new Rect(touchPoint.x - pinHeight/2, touchPoint.y - pinHeight - 5, touchPoint.x + pinHeight/2, touchPoint.y - 5), mainPaint);
            canvas.drawText(infoText, drawX - pinHeight/2, touchPoint.y - pinHeight * 7 /4, mainPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed only while the variants dialog is showing. Otherwise false lets
        // them reach whatever lies under the view.
        if (selectedLatLng == null || mapState == null || mapState.variants == null) return false;
        float x = event.getX();
        float y = event.getY();
        // Only touches in the band from the dialog top to five paddings below it, and between
        // variantLeft and variantRight, count.
        if (y < touchPoint.y - variantOffset || y > touchPoint.y - variantOffset + 5 * variantPadding) return false; // events only near dialog
        if (x < variantLeft || x > variantRight) return false;
        // A touch that is not near any member stores -1, which removes the chosen member.
        mapState.variants.chosenMemberIndex = findNearestMember (x, y);
        invalidate();
        return true;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Each time the view becomes visible, preferences are read again, the variant range is
        // reset, and a redraw is requested if a switch changed.
        if (visibility == VISIBLE) {
            variantMin = 99999;
            variantMax = -99999;
            boolean oldDisplayLightning = showLightning;
            boolean oldOnlyGroundLightning = onlyGroundLightning;
            int whichLightning = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("com.ralsaria.pflotshstorm.showwhichlightings", 0);
            // 0 shows all lightning, 1 only ground strikes, 2 none. Any other value leaves both
            // flags as they were.
            if (whichLightning  == 0) { showLightning = true; onlyGroundLightning = false; }
            else if (whichLightning == 1) { showLightning = true; onlyGroundLightning = true; }
            else if (whichLightning == 2) { showLightning = false; onlyGroundLightning = false; }
            if (oldDisplayLightning != showLightning || oldOnlyGroundLightning != onlyGroundLightning) invalidate();

            boolean oldShowStorms = showStorms;
            showStorms = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("com.ralsaria.pflotshstorm.showstorms", true);
            if (oldShowStorms != showStorms) invalidate();

            boolean oldShowFloods = showFloods;
            showFloods = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("com.ralsaria.pflotshstorm.showfloods", true);
            if (oldShowFloods != showFloods) invalidate();

            boolean oldShowMeasurements = showMeasurements;
            boolean defaultShowMeasurementFlag = true;
            // For one particular app name, measurements default to hidden.
            if (getContext().getString(R.string.app_name_a).equals("Pflotsh ECMWF")) defaultShowMeasurementFlag = false;
            showMeasurements = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("com.ralsaria.pflotshstorm.showmeasurements", defaultShowMeasurementFlag);
            if (oldShowMeasurements != showMeasurements) invalidate();

            int oldMeasurementIndex = measurementIndex;
            measurementIndex = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("com.ralsaria.pflotshstorm.showwhichmeasurementpreference", 0);
            if (oldMeasurementIndex != measurementIndex) invalidate();

            boolean oldShowAirPollution = showAirPollution;
            showAirPollution = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("com.ralsaria.pflotshstorm.showairpollutionmeasurements", false);
            if (oldShowAirPollution != showAirPollution) invalidate();

            airPollutionIndex = 0;
        }
    }

    /**
     * Checks in a fixed priority: storm (only with popups), flood, measurement, air pollution,
     * lightning, tropical storm, then the map legend. Floods, measurements and air pollution open
     * their detail activity even when enablePopups is false.
     */
    public void selectAt (LatLng point, boolean enablePopups) {
        markerLatLng = null;
        // A popup-enabled tap while a bubble is showing only dismisses it.
        if (hasInfo && enablePopups) {
            clearSelection();
            return;
        }
        infoText = "";
        Storm storm = findStormAt(point);
        if (storm != null && enablePopups) {
            Log.v(logTag, "Storm found");
            Intent intent = new Intent(getContext(), StormDetailActivity.class);
            // The hit object is serialised to JSON with Gson and passed as an intent extra.
            intent.putExtra("com.ralsaria.pflotsh.stormDetailIntent", new Gson().toJson(storm));
            getContext().startActivity(intent);
            return;
        } else {
            Flood flood = findFloodAt(point);
            if (flood != null) {
                Intent intent = new Intent(getContext(), StormDetailActivity.class);
                intent.putExtra("com.ralsaria.pflotsh.floodDetailIntent", new Gson().toJson(flood));
                getContext().startActivity(intent);
                return;
            } else {
                Measurement measurement = findMeasurementAt (point);
                if (measurement != null) {
                    Intent intent = new Intent(getContext(), StormDetailActivity.class);
                    intent.putExtra("com.ralsaria.pflotsh.measurementDetailIntent", new Gson().toJson(measurement));
                    if (mapState.tForecast != null) intent.putExtra("com.ralsaria.pflotsh.measurementDetailIntentTimeStamp", mapState.tForecast.getTimeInMillis());
                    getContext().startActivity(intent);
                    return;
                } else {
                    AirPollutionMeasurement airPollution = findAirPollutionAt (point);
                    if (airPollution != null) {
                        Intent intent = new Intent(getContext(), StormDetailActivity.class);
                        intent.putExtra("com.ralsaria.pflotsh.measurementAirPollutionDetailIntent", new Gson().toJson(airPollution));
                        if (mapState.tForecast != null) intent.putExtra("com.ralsaria.pflotsh.measurementDetailIntentTimeStamp", mapState.tForecast.getTimeInMillis());
                        getContext().startActivity(intent);
                        return;
                    } else {
                        Lightning lightning = findLightningAt(point);
                        Object[] tropicalStormObject = findTropicalStormAt(point);
                        // A lightning hit takes precedence over a tropical storm. The point is
                        // moved to the hit object so that the bubble points at it.
                        if (lightning != null && showLightning) {
                            infoText = formatLightning(lightning);
                            point = new LatLng(lightning.lat, lightning.lon);
                        } else {
                            if (tropicalStormObject != null) {
                                TropicalStorm tropicalStorm = (TropicalStorm) tropicalStormObject[0];
                                TropicalStorm.Point tropicalStormPoint = (TropicalStorm.Point) tropicalStormObject[1];
                                Calendar pointTime = Calendar.getInstance();
                                // unixtime is in seconds, and Calendar expects milliseconds.
                                pointTime.setTimeInMillis(tropicalStormPoint.unixtime * 1000);
                                String stormname = tropicalStorm.stormname;
                                String stromname_parts[] = stormname.split("_");
                                if (stromname_parts.length > 0) stormname = stromname_parts[0];
                                double windSpeedKm = tropicalStormPoint.ws10m * 3.6;
                                StringBuilder sb = new StringBuilder();
                                Formatter formatter = new Formatter(sb);
                                if (WeatherHelper.metricUnits) {
                                    formatter.format("%s %.0f km/h %s", stormname, windSpeedKm, MapsActivity.formatTime(pointTime));
                                } else {
                                    // Converts km/h to knots and miles per hour. Example: 100 km/h
                                    // gives 54 kts and 62 mph.
                                    formatter.format("%s %.0f kts %.0f mph %s", stormname, windSpeedKm * 0.539957, windSpeedKm * 0.621371, MapsActivity.formatTime(pointTime));
                                }
                                infoText = sb.toString();
                                point = new LatLng(tropicalStormPoint.lat, tropicalStormPoint.lon);
                                selectedStorm = tropicalStorm;
                            } else if (mapState != null && (mapState.subtype != null && mapState.subtype.startsWith("sat"))) {
                                selectedLatLng = null;
                                infoText = null;
                                return;
                            } else if (mapState != null && (mapState.imageType != null && mapState.imageType.equals("observations"))) {
                                selectedLatLng = null;
                                infoText = null;
                                return;
                            } else if (mapState != null) {
                                Point targetLocation = mapState.getProjection().toScreenLocation(point);
                                if (mapState.live) {
                                    // In live mode the legend string is looked up as a resource
                                    // name, and an empty legend becomes "----". For one specific
                                    // package, variants for the point are also requested.
                                    String valueAt = mapState.getLegendAt(point);
                                    if (valueAt.equals("")) infoText = "----";
                                    else infoText = getLocalizedString(valueAt);
                                    if (getContext().getString(R.string.app_package).equals("com.ralsaria.pflotsh.ecmwf_a")) {
                                        mapState.requestVariantsFor (point.latitude, point.longitude);
                                    }
                                }
                                else infoText = mapState.getPixelLegend(targetLocation);
                                // A null pixel legend leaves the selection cleared and no bubble
                                // is shown.
                                if (infoText == null) selectedLatLng = null;
                            }
                        }
                    }
                }
            }
        }
        // Any non-null text marks the bubble as shown and anchors it at the chosen point.
        if (infoText != null) {
            hasInfo = true;
            selectedLatLng = point;
            invalidate();
        }
    }

    /**
     * Resetting the range makes the next dialog compute min and max from fresh members. The cast
     * requires the view to be hosted by MapsActivity.
     */
    public void clearSelection() {
         variantMin = 99999;
         variantMax = -99999;
        ((MapsActivity)this.getContext()).clearImageCaches();
        selectedStorm = null;
        selectedLatLng = null;
        infoText = null;
        hasInfo = false;
        invalidate();
    }

    public void setPolygonAlpha (double value) {
        polygonAlpha = value;
        invalidate();
    }

    /**
     * darkMode is read once, and the paints are created even when mapState is null. Canvas size is
     * captured here, so it comes from the view's size at the time of the call.
     */
    public void setUp(DataListener mapState) {
        if (darkMode == null) {
            darkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        }
        density = getResources().getDisplayMetrics().density;
            if (mainPaint == null) {
                mainPaint = new Paint();
                paintThick = new Paint();
                paintMedium = new Paint();
                paintThin = new Paint();
            }
        if (mapState == null) return;
        blinkOn = true;
        this.mapState = mapState;
        storms = mapState.storms;
        floods = mapState.floods;
        lightnings = mapState.lightnings;
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        // The measurement hit grid is dropped so that taps do not match old labels before the next
        // draw.
        measurementGrid = null;
        // An existing selection is evaluated again against the new data with popups disabled,
        // which refreshes its text.
        if (selectedLatLng != null) {
            selectAt(selectedLatLng, false);
        }
    }

    /**
     * With mapState null, onDraw draws nothing and the finders return null.
     */
    public void clearData() {
        mapState = null;
        invalidate();
    }

    /**
     * Clearing infoText makes onDraw stop before drawing any bubble while the marker is shown.
     */
    public void setMarker (LatLng latLng) {
         markerLatLng = latLng;
         infoText = null;
         invalidate();
    }

    /**
     * Uses half-open ranges: x from 0 up to but not including canvasWidth, and the same for y.
     */
    private boolean isOnScreen (double x, double y) {
        return x >= 0 && x < canvasWidth && y >= 0 && y < canvasHeight;
    }

    /**
     * Map taps always go through selectAt with popups enabled.
     */
    public void onMapClick (LatLng point) {
        selectAt(point, true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
}
