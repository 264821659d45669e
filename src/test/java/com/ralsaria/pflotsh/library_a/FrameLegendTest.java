/*
 * Builds a DataListener frame by hand and checks how it turns a point into legend text from two
 * sources: raster tiles decoded by BitmapBuilderTask, and polygons parsed by KmlParser. Native
 * graphics mode lets real PNG tiles be encoded and decoded.
 */
package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.ralsaria.pflotsh.beach_a.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameLegendTest {

    /**
     * Encodes a solid 8 by 8 PNG of one color, the size of one tile in the 2 by 2 layout used
     * below.
     */
    private static byte[] tile(int argb) {
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(argb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void tilePixelsDecodeToRainRateOrNoDataOrOutOfRange() {
        MainActivity host = Robolectric.buildActivity(MainActivity.class).get();
        host.density = 1;
        // The 16 by 16 frame is split into 2 columns and 2 rows of 8-pixel tiles, with scale 1 and
        // an identity row mapping, so each pixel lands in exactly one solid tile.
        DataListener d = new DataListener(null, "radar", new LatLng(48, 10), new LatLng(46, 6), 16, 16, 0);
        d.activity = host;
        d.product = "RADARCH";
        d.columnCount = 2;
        d.rowCount = 2;
        d.scaleX = 1;
        d.scaleY = 1;
        d.rowMapping = new int[16];
        for (int i = 0; i < 16; i++) d.rowMapping[i] = i;
        // row by row: yellow, green / transparent, the out-of-range grey
        d.imageData = new ArrayList<>(Arrays.asList(tile(Color.rgb(255, 255, 0)), tile(Color.rgb(0, 255, 0)),
                tile(Color.TRANSPARENT), tile(Color.rgb(170, 170, 170))));

        // The first build's return value is ignored; the legend lookups below read what the build
        // left in the frame.
        new BitmapBuilderTask(d).doInBackground();

        d.activity = null; // the screen went away before the next build started
        assertNull(new BitmapBuilderTask(d).doInBackground());
        d.activity = host;

        // Point (3,3) falls in the top-left yellow tile and (12,3) in the top-right green one.
        // Point (3,12) falls in the transparent tile, which gives no data, and (12,12) in the grey
        // tile, which lies outside the scale.
        assertEquals("~ 4.6 mm/h", d.getPixelLegend(new Point(3, 3)));
        assertEquals("~ 0.4 mm/h", d.getPixelLegend(new Point(12, 3)));
        assertEquals(host.getString(R.string.no_data), d.getPixelLegend(new Point(3, 12)));
        assertEquals(host.getString(R.string.out_of_range), d.getPixelLegend(new Point(12, 12)));

        WeatherHelper.metricUnits = false;
        try {
            // In imperial units 4.6 mm/h / 25.4 ≈ 0.181, shown as 0.18 in/h. metricUnits is
            // static, so the finally block restores metric for later tests.
            assertEquals("~ 0.18 in/h", d.getPixelLegend(new Point(3, 3)));
        } finally {
            WeatherHelper.metricUnits = true;
        }
    }

    @Test
    public void kmlPolygonsGiveTheLegendAtAPoint() {
        String kml = "<kml><Document>"
                + "<Style id=\"a\"><PolyStyle><color>ff0000ff</color></PolyStyle></Style>"
                + "<Style id=\"b\"><PolyStyle><color>ff00ff00</color></PolyStyle></Style>"
                + "<Placemark><styleUrl>#a</styleUrl><name>1.5 to 2.5</name><Polygon><outerBoundaryIs><LinearRing>"
                + "<coordinates>8,47,0 9,47,0 9,48,0 8,48,0 8,47,0</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>"
                + "<Placemark><styleUrl>#b</styleUrl><name>2.5 to 4</name><Polygon><outerBoundaryIs><LinearRing>"
                + "<coordinates>9,47,0 10,47,0 10,48,0 9,48,0 9,47,0</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>"
                + "</Document></kml>\n";
        // KML colors are aabbggrr, so ff0000ff gives red 1 and ff00ff00 gives green 1. The closed
        // ring has 5 coordinates because its first point is repeated at the end.
        ArrayList<Polygon> polygons = new KmlParser().parsePolygons(kml.getBytes(StandardCharsets.US_ASCII));
        assertEquals(2, polygons.size());
        Polygon first = polygons.get(0);
        assertEquals(1, first.red, 0);
        assertEquals(0, first.green, 0);
        assertEquals(5, first.lat.length);
        assertEquals(48, first.north, 0);
        assertEquals(8, first.west, 0);
        assertEquals(1, polygons.get(1).green, 0);

        DataListener d = new DataListener(null, "SIGWAVEHGT", new LatLng(48, 10), new LatLng(46, 6), 100, 100, 0);
        d.subtype = "SIGWAVEHGT";
        d.polygons = polygons;
        // The Placemark names "1.5 to 2.5" and "2.5 to 4" come back as ranges with one decimal and
        // metres; a point inside neither square gives "???".
        assertEquals("1.5 - 2.5 m", d.getLegendAt(new LatLng(47.5, 8.5)));
        assertEquals("2.5 - 4.0 m", d.getLegendAt(new LatLng(47.5, 9.5)));
        assertEquals("???", d.getLegendAt(new LatLng(46.5, 8.5)));
    }
}
