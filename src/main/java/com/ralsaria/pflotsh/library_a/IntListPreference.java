/*
 * A ListPreference whose selected value is stored as an int and turned back into a string when
 * read.
 */
package com.ralsaria.pflotsh.library_a;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class IntListPreference extends ListPreference {

    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        String defaultValue = defaultReturnValue;
        if (getSharedPreferences().contains(this.getKey()))
            defaultValue = String.valueOf(getPersistedInt(0));

        return defaultValue;
    }

    public IntListPreference(Context context) {
        super(context);
    }

    @Override
    protected boolean persistString(String value) {
        if (value == null) return false;

        // A value that is not an integer makes Integer.valueOf throw NumberFormatException.
        return persistInt(Integer.valueOf(value));
    }
}
