package com.ralsaria.pflotsh.library_a;

/**
 * View and menu item ids of the place search screen.
 */
public final class ViewIds {

    public static final int PLACE_LIST = R.id.place_list;
    public static final int PLACE_NAME = R.id.place_name;
    public static final int PLACE_REGION = R.id.place_region;
    public static final int SEARCH_ITEM = R.id.search_item;
}
