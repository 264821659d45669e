/*
 * Robolectric checks of App's night-mode handling and LocaleHelper's stored language: the stored
 * dark-mode value 0 must follow the system mode, and a chosen language must be stored and applied.
 */
package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private static void setDarkMode(App app, int mode) {
        // commit writes synchronously, so applyNightMode reads the new value at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("com.ralsaria.pflotsh.darkmode", mode).commit();
    }

    @Test
    @Config(qualifiers = "night")
    public void storedZeroFollowsTheSystemMode() {
        App app = (App) RuntimeEnvironment.getApplication();
        setDarkMode(app, 0);
        app.applyNightMode();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        Configuration day = new Configuration(app.getResources().getConfiguration());
        // Clears the night bits and sets NO, which simulates the system switching to day.
        day.uiMode = (day.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_NO;
        app.onConfigurationChanged(day);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void preferredLanguageIsStoredAndApplied() {
        App app = (App) RuntimeEnvironment.getApplication();
        // Without a stored choice the preferred language is "en".
        assertEquals("en", LocaleHelper.getPreferredLanguage(app));
        assertEquals("de", LocaleHelper.setLanguage(app, "de").getString(R.string.language));
        assertEquals("de", LocaleHelper.applyPreferredLanguage(app).getString(R.string.language));
    }
}
