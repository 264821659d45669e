package com.ralsaria.pflotsh.library_a.summary;

/**
 * Precipitation probabilities in %, one per time stamp (epoch milliseconds as text).
 */
public class PrecipitationProbability {
    public String[] timeStamps;
    public int[] probabilities;
}
