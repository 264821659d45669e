package com.ralsaria.pflotsh.library_a;

import androidx.annotation.Keep;

/**
 * Values of one station record ("v" of a Measurement, or an entry of a history). wind and
 * winddusts are in knots; PM10 is the air-pollution value in µg/m³.
 */
@Keep
public class MeasurementValues {
    String temperature;
    String dewpoint;
    String precipitation1h;
    String sunminutes;
    String wind;
    String winddusts;
    String airpressure;
    String globalradiation;
    String humidity;
    String PM10;
}
