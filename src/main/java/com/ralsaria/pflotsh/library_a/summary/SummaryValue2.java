package com.ralsaria.pflotsh.library_a.summary;

/**
 * One hourly value of a model series ("models1" to "models3") or of the "common" series in the
 * combined point forecast, read with Gson. Absent numbers stay null.
 */
public class SummaryValue2 {
    public String ts;   // yyyy-MM-dd'T'HH:mm:ss+00:00
    public String mo;   // model name
    public String th;   // thunderstorm or severethunderstorm
    public Double su;   // sun fraction 0..1
    public Double ct;   // cloud cover in %
    public Double pr;   // precipitation in mm
    public Double sn;   // snow in cm
    public Double dp;   // dew point
    public Double gu;   // gusts in km/h
    public Double fo;   // fog, set only when there is fog
    public Double tl;   // temperature
    public Double td;   // dew point of the common series
    public int pop, pop1, pop10;   // precipitation probability in %
}
