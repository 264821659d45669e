package com.ralsaria.pflotsh.library_a;

/**
 * Menu resource ids.
 */
public final class MenuIds {

    public static final int SEARCH = R.menu.search;
}
