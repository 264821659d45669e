package com.ralsaria.pflotsh.library_a.summary;

/**
 * One hourly value of a single model in the first summary format, keyed by model name.
 */
public class SummaryValue {
    public String timestamp;
    public Values data;

    public static class Values {
        public int pop, pop1mm, pop10mm;
        public Double sun;
        public Double clouds_low, clouds_medium;
        public Double precipitation1h, precipitation3h, precipitation6h;
        public Double snow1h, snow3h, snow6h;
        public Double dewpoint;
        public Double gusts1h, gusts3h, gusts6h;
        public Double temperature;
        public String weather_symbol;
        public String daynight;
    }
}
