package com.ralsaria.pflotsh.library_a;

/**
 * One storm cell: centre, icon point p2 (the ring radius is centre to p2), forecast position,
 * intensity ("moderate", "heavy", ...) and the optional rotation levels with their positions.
 */
public class Storm {
    double lat;
    double lon;
    double lat_p2;
    double lon_p2;
    double forecast_lat;
    double forecast_lon;
    String intensity;
    String rotation_level_pos;
    String rotation_level_neg;
    double rotation_nullrad_pos_meanlat;
    double rotation_nullrad_pos_meanlon;
    double rotation_nullrad_neg_meanlat;
    double rotation_nullrad_neg_meanlon;
}
