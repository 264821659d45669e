/*
 * Shows the app's preference screen and reapplies night mode as soon as the dark mode preference
 * changes. onCreate colors the toolbar title, puts the preference fragment into the content area
 * and registers a listener on the default shared preferences, and onDestroy unregisters it.
 */
package com.ralsaria.pflotsh.library_a;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.app.ActionBar;

public class SettingsActivity extends BaseActivity {

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly. An
     * anonymous listener with no other reference could be collected and stop firing.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        Spannable text = new SpannableString(getString(R.string.Settings));
        // The span covers the whole title, so every character takes the toolbar text color.
        text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.toolbar_text)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ab.setTitle(text);

        getFragmentManager().beginTransaction().replace(android.R.id.content,
                new SettingsFragment()).commit();

        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only the dark mode key leads to any action. Changes to all other keys are
                // ignored here.
                if(key.equals("com.ralsaria.pflotsh.darkmode"))
                    ((App)getApplication()).applyNightMode();
            }
        };

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.registerOnSharedPreferenceChangeListener(preferenceListener);

    }

    @Override
    protected void onDestroy() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.unregisterOnSharedPreferenceChangeListener(preferenceListener);

        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
