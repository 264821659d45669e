package com.ralsaria.pflotsh.library_a;

/**
 * A tropical storm track. stormname is "NAME_n"; the part before the first '_' is shown.
 */
public class TropicalStorm {
    String stormname;
    Point[] points;

    /**
     * One track point; unixtime in seconds, ws10m the 10 m wind speed in m/s.
     */
    public static class Point {
        double lat;
        double lon;
        long unixtime;
        double ws10m;
    }
}
