package com.ralsaria.pflotsh.library_a;

/**
 * String resource ids.
 */
public final class StringIds {

    public static final int LANGUAGE = R.string.language;
    public static final int SETTINGS_TITLE = R.string.Settings;
}
