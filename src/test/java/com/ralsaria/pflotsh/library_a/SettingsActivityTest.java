/*
 * Exercises the settings screen under Robolectric: open builds a SettingsActivity through its full
 * lifecycle and returns the PreferenceFragment found in the content view, and prefs reads the
 * app's default shared preferences. The first test checks that every listed key is present with
 * the expected preference class, and that picking a dark-mode value switches the app-wide night
 * mode at once. The second test checks that a list preference of ints writes an int, and that a
 * freshly opened screen shows that value with its label.
 */
package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static PreferenceFragment open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
        // Runs any committed but still pending fragment transaction now, so the lookup below can
        // find the fragment placed at android.R.id.content instead of returning null.
        activity.getFragmentManager().executePendingTransactions();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void screenHoldsEveryKeyTheCodeReadsAndDarkModeAppliesAtOnce() {
        PreferenceFragment fragment = open();
        for (String key : new String[]{"com.ralsaria.pflotsh.darkmode", "com.acme.pflotshstorm.loadmode", "com.acme.pflotsh.windmode",
                "com.ralsaria.pflotshstorm.showwhichlightings", "com.ralsaria.pflotshstorm.showwhichmeasurementpreference"}) {
            // The key is the assertion message, so a failure names the key whose preference is
            // missing or of another class.
            assertTrue(key, fragment.findPreference(key) instanceof IntListPreference);
        }
        for (String key : new String[]{"com.ralsaria.pflotsh.showforecast", "com.acme.pflotshstorm.unittype", "com.acme.pflotshstorm.maptype",
                "com.acme.pflotshtropical.satellitetype", "com.ralsaria.pflotshstorm.showstorms", "com.ralsaria.pflotshstorm.showfloods",
                "com.ralsaria.pflotshstorm.showmeasurements", "com.ralsaria.pflotshstorm.showairpollutionmeasurements"}) {
            assertTrue(key, fragment.findPreference(key) instanceof CheckBoxPreference);
        }
        assertNotNull(fragment.findPreference("com.example.pflotsh.preferredlanguage"));

        ((ListPreference) fragment.findPreference("com.ralsaria.pflotsh.darkmode")).setValue("2");
        // The night mode is read straight after setValue with no looper step, so the change must
        // apply synchronously; "2" is expected to give MODE_NIGHT_YES and "1" MODE_NIGHT_NO.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        ((ListPreference) fragment.findPreference("com.ralsaria.pflotsh.darkmode")).setValue("1");
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void intListPreferenceStoresAnIntAndShowsItAgain() {
        PreferenceFragment fragment = open();
        // The -1 fallback would appear if nothing were stored under the key, so reading 0 also
        // shows that opening the screen already stored a default as an int.
        assertEquals(0, prefs().getInt("com.acme.pflotsh.windmode", -1));
        ((ListPreference) fragment.findPreference("com.acme.pflotsh.windmode")).setValue("3");
        // setValue takes a String, yet the value must read back through getInt, which throws
        // ClassCastException if a String had been persisted.
        assertEquals(3, prefs().getInt("com.acme.pflotsh.windmode", -1));

        // A second open builds a new activity, so the value shown here comes from the stored int,
        // not from the first fragment's state.
        ListPreference reopened = (ListPreference) open().findPreference("com.acme.pflotsh.windmode");
        assertEquals("3", reopened.getValue());
        // getEntry maps the value "3" to its label through the entry arrays, so this checks that
        // the int round-trips to the matching entry.
        assertEquals("Beaufort", reopened.getEntry().toString());
    }
}
