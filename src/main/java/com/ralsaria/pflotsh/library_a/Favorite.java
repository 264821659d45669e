package com.ralsaria.pflotsh.library_a;

/**
 * One saved map view, stored with Gson. timestamp 0 keeps the time, a null imageType keeps the
 * layer, and latitude, longitude and zoom all 0 keep the camera.
 */
public class Favorite {
    String name;
    double latitude;
    double longitude;
    float zoom;
    long timestamp;
    String imageType;
}
