package com.ralsaria.pflotsh.library_a;

/**
 * Colour resource ids of the place search screen.
 */
public final class ColorIds {

    public static final int SEARCH_BACKGROUND = R.color.search_background;
    public static final int TOOLBAR_TEXT = R.color.toolbar_text;
}
