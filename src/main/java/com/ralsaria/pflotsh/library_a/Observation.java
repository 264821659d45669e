package com.ralsaria.pflotsh.library_a;

/**
 * A reported observation. report_code selects the drawable "obs_"+report_code; reported_time is
 * UTC "yyyy-MM-dd'T'HH:mm:ss" followed by five more characters.
 */
public class Observation {
    double latitude;
    double longitude;
    String report_code;
    String reported_time;
}
