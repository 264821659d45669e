package com.ralsaria.pflotsh.library_a;

/**
 * The preference XML resource id as a plain constant. It must stay equal to the id the resource
 * table assigns.
 */
public final class PreferenceXmlIds {
    public static final int PREFERENCES_RES_ID = 2132082688;
}
