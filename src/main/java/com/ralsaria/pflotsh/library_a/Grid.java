/*
 * Regular latitude and longitude grid parsed from JSON, with rows stored south to north; getVal
 * returns the nearest cell, -999999.9 outside the grid, or 0.0 if the data array is too short.
 */
package com.ralsaria.pflotsh.library_a;

import com.google.gson.annotations.SerializedName;

public class Grid {

    @SerializedName("map_maxlat")
    double north;
    @SerializedName("map_minlon")
    double west;
    @SerializedName("map_xres")
    double lonres;
    @SerializedName("map_yres")
    double latres;
    @SerializedName("map_xpoints")
    int numlon;
    @SerializedName("map_ypoints")
    int numlat;
    @SerializedName("data")
    float[] data;

    public double getVal(double lat, double lon) {
        try {
            double rangeLon = lon;
            // Wraps a longitude more than 180 degrees west of the grid by adding 360.
            if (rangeLon < west - 180) {
                rangeLon += 360;
            }
            int ilon = (int) ((rangeLon + lonres / 2.0 - west) / lonres);
            int ilat = (int) ((lat - latres / 2 - (north - numlat * latres)) / latres);
            if (ilon < 0 || ilon >= numlon || ilat < 0 || ilat >= numlat) {
                return -999999.9;
            } else {
                return data[ilon + ilat * numlon];
            }
        } catch (IndexOutOfBoundsException ex) {
            return 0.0;
        }
    }

}
