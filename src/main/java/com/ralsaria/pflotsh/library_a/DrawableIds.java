package com.ralsaria.pflotsh.library_a;

/**
 * Drawable resource ids.
 */
public final class DrawableIds {

    public static final int HISTORY_ICON = R.drawable.ic_history;
    public static final int deleteIcon = R.drawable.ic_delete;
    public static final int rain = R.drawable.rain;
    public static final int stormWarning = R.drawable.storm_warning;
}
