package com.ralsaria.pflotsh.library_a;

/**
 * One flood warning area; warning_level selects the drawable "floodtile_"+warning_level.
 */
public class Flood {
    FloodPolygon[] polygon;
    String warning_level;
}
