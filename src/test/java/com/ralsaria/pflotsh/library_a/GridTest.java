/*
 * Parses a 3 by 2 Grid with Gson and checks getVal. The cases show that getVal takes the value of
 * the grid point nearest the coordinate and returns -999999.9 outside the grid.
 */
package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;

public class GridTest {

    // 3 columns x 2 rows, 1 degree apart; row 0 is the southern row (lat 49), row 1 the northern (lat 50)
    private final Grid grid = new Gson().fromJson("{\"map_maxlat\":50,\"map_minlon\":8,\"map_xres\":1,\"map_yres\":1,"
            + "\"map_xpoints\":3,\"map_ypoints\":2,\"data\":[1,2,3,4,5,6]}", Grid.class);

    @Test
    public void valueOfTheCellHoldingThePointAndNoneOutsideTheGrid() {
        assertEquals(1, grid.getVal(49.1, 8.2), 0);
        assertEquals(6, grid.getVal(50.2, 9.8), 0);
        // 49.9 rounds to row 1 and 9.4 to the middle column, giving 5.
        assertEquals(5, grid.getVal(49.9, 9.4), 0);
        assertEquals(-999999.9, grid.getVal(52, 9), 0);
        assertEquals(-999999.9, grid.getVal(49, 12), 0);
    }
}
