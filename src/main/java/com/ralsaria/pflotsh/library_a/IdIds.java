package com.ralsaria.pflotsh.library_a;

/**
 * View and menu item ids.
 */
public final class IdIds {

    public static final int LIST_VIEW = R.id.list_view;
    public static final int TITLE = R.id.title;
    public static final int ICON = R.id.icon;
    public static final int ARROW = R.id.arrow;
    public static final int ARROW_LABEL = R.id.arrow_label;
    public static final int DIVIDER = R.id.divider;
    public static final int favoriteTypeGroup = R.id.favorite_type_group;
    public static final int defaultFavoriteType = R.id.default_favorite_type;
    public static final int favoriteNameInput = R.id.favorite_name_input;
    public static final int addButton = R.id.add_button;
    public static final int cancelButton = R.id.cancel_button;
    public static final int favoritesList = R.id.favorites_list;
    public static final int rowFlag = R.id.row_flag;
    public static final int rowDelete = R.id.row_delete;
    public static final int rowName = R.id.row_name;
    public static final int summaryList = R.id.summary_list;
    public static final int graphView = R.id.graph_view;
    public static final int iconView = R.id.icon_view;
    public static final int menuSummaryInfo = R.id.menu_summary_info;
    public static final int warningLayout = R.id.warning_layout;
    public static final int warningText = R.id.warning_text;
    public static final int warningIcon = R.id.warning_icon;
}
