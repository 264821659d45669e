package com.ralsaria.pflotsh.library_a;

/**
 * String resource ids.
 */
public final class ResourceIds {

    public static final int appName = R.string.app_name_a;
    public static final int appPackage = R.string.app_package;
    public static final int ok = R.string.OK;
    public static final int cancel = R.string.Cancel;
    public static final int delete = R.string.delete;
    public static final int defaultLanguage = R.string.default_language;
    public static final int noDataLabel = R.string.no_data;
    public static final int outOfRangeLabel = R.string.out_of_range;
    public static final int oldDataWarning = R.string.old_data_warning;
    public static final int stormWarningText = R.string.storm_warning_text;
}
