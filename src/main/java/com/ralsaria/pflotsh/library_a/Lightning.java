package com.ralsaria.pflotsh.library_a;

/**
 * One lightning strike. type 1 is cloud-to-ground, anything else intracloud; amplitude is the
 * signed current in kA; category 0..5 is the colour class; timeString is UTC "yyyyMMdd HH:mm:ss".
 */
public class Lightning {
    double lat;
    double lon;
    int type;
    double amplitude;
    int category;
    String timeString;
    // screen position, set by StormView while drawing
    transient double x;
    transient double y;
}
