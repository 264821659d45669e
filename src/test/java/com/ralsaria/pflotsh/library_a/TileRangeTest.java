/*
 * Checks how a DataListener for the satellite layer turns a visible region and a view size into a
 * zoom level, a first tile, tile counts per axis, sub-tile offsets and a scale, and then into one
 * image URL per tile. The download slots are filled beforehand so the metadata request stays
 * queued, where its title can be checked; the After hook empties the queue and frees the slots.
 */
package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.ralsaria.pflotsh.beach_a.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TileRangeTest {

    private final DownloadManager dm = DownloadManager.getInstance();

    @After
    public void freeSlots() {
        dm.requestQueue.clear();
        dm.activeRequests = 0;
    }

    @Test
    public void visibleRegionSelectsZoomTilesAndRowByRowUrls() {
        dm.activeRequests = dm.maxConcurrentRequests; // requests stay queued
        // 1024 x 512 view, lon 8..18, lat 42..47
        DataListener d = new DataListener(null, "sat", new LatLng(47, 18), new LatLng(42, 8), 1024, 512, 0);
        d.activity = new MainActivity();
        WeatherHelper.menuItems("beach");
        WeatherHelper.selectLayer(d);

        // aDist = 360 / 2^(z+1) = 5.625 at zoom 5: lon 8 is 33 tiles east of -180, lat 47 is 7 tiles south of 90
        assertEquals(5, d.zoom);
        assertEquals(33, d.tileXStart);
        assertEquals(7, d.tileYStart);
        // Tiles 33..35 span lon 5.625..22.5, covering 8..18 in three columns; rows 7 and 8 span
        // lat 50.625 down to 39.375, covering 47..42 in two.
        assertEquals(3, d.columnCount);
        assertEquals(2, d.rowCount);
        assertEquals((8 - 5.625) / 5.625, d.tileOffsetX, 1e-9);
        assertEquals((50.625 - 47) / 5.625, d.tileOffsetY, 1e-9);
        // Expected scale is the 10 degrees of visible longitude over 2 × 5.625 = 11.25, about
        // 0.889.
        assertEquals(10 / (2 * 5.625), d.scaleX, 1e-9);
        assertEquals("EU_HRVCOL_RSS", d.product);
        assertTrue(dm.requestQueue.peekLast().title.endsWith("metadata/timeseries/" + d.product));

        d.buildImageUrls();
        // Six URLs for 3 columns × 2 rows, listed row by row, so index 3 starts the second row
        // again at column 33.
        assertEquals(6, d.imageUrls.size());
        String path = "/tiles/plate512a/5/";
        assertTrue(d.imageUrls.get(0), d.imageUrls.get(0).endsWith(path + "33/7"));
        assertTrue(d.imageUrls.get(1), d.imageUrls.get(1).endsWith(path + "34/7"));
        assertTrue(d.imageUrls.get(3), d.imageUrls.get(3).endsWith(path + "33/8"));
        assertTrue(d.imageUrls.get(5), d.imageUrls.get(5).endsWith(path + "35/8"));
    }
}
