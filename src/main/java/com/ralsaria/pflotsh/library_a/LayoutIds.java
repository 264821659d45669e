package com.ralsaria.pflotsh.library_a;

/**
 * Layout resource ids.
 */
public final class LayoutIds {

    public static final int ACTIVITY = R.layout.activity_parameter;
    public static final int ROW = R.layout.parameter_row;
    public static final int SEARCH_ACTIVITY = R.layout.activity_search;
    public static final int PLACE_ROW = R.layout.place_row;
    public static final int activityFavorites = R.layout.activity_favorites;
    public static final int favoriteDialog = R.layout.favorite_dialog;
    public static final int favoriteRow = R.layout.favorite_row;
    public static final int activitySummary = R.layout.activity_summary;
    public static final int summaryListItem = R.layout.summary_list_item;
}
