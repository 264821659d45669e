package com.ralsaria.pflotsh.library_a;

/**
 * Colour resource ids of the layer list and the forecast graphs.
 */
public final class ColorResources {

    public static final int HIGHLIGHT_COLOR = R.color.highlight;
    public static final int textDark = R.color.text_dark;
}
