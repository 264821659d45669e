/*
 * Application class that applies the preferred language to the base context and picks the app-wide
 * night mode at startup and on every configuration change. attachBaseContext stores the raw
 * context in configContext. onConfigurationChanged replaces it with a context built from the new
 * configuration, so applyNightMode reads the current system night flag. The night mode choice
 * stored in shared preferences takes precedence over the system value; only when it is 0 is the
 * system value consulted.
 */
package com.ralsaria.pflotsh.library_a;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

public class App extends Application {

    private final String logTag = "App";
    private Context configContext;

    /*
     *  setNightMode
     *
     *  this changes global night mode setting.
     */
    public static void setNightMode(int mode) {
        // Codes match the stored preference: 0 follows the system, 1 forces light, 2 forces dark;
        // any other value leaves the current default unchanged.
        switch(mode) {
            case 2:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case 0:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            case 1:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.applyPreferredLanguage(base));
        // The unwrapped base is kept so applyNightMode can read its configuration before any
        // configuration change has occurred.
        configContext = base;
        Log.d(logTag, "attachBaseContext");
    }

    /*
     *  applyNightMode
     *
     *  set night mode "globally", ie. for all activities.
     *  manual setting takes precedence over settings from system.
     */
    public void applyNightMode() {
        Resources res;
        // Falls back to the base context when configContext is still null.
        if (configContext != null) {
            res = configContext.getResources();
        } else {
            res = getBaseContext().getResources();
        }
        Configuration cfg = res.getConfiguration();
        // Keeps only the night bits of uiMode, giving UI_MODE_NIGHT_YES, NO or UNDEFINED.
        int mode = cfg.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        int nightMode = PreferenceManager.getDefaultSharedPreferences(this).getInt("com.ralsaria.pflotsh.darkmode", 0);
        if (nightMode != 0) {
            // 0 => set by system
            App.setNightMode(nightMode);
        } else {
            // With no stored choice the system flag decides: YES maps to 2 (dark), while NO and
            // UNDEFINED both map to 1 (light).
            switch (mode) {
                case Configuration.UI_MODE_NIGHT_YES:
                    App.setNightMode(2);
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                    App.setNightMode(1);
                    break;
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    App.setNightMode(1);
                    break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleHelper.applyPreferredLanguage(this);
        // reset configContext ... we need some context, so no null here.
        Log.d(logTag,"onConfigurationChanged: "+newConfig.locale.getLanguage());
        // Rebuilt from newConfig so the following applyNightMode reads the new night flag rather
        // than the one captured at attach time.
        configContext = getBaseContext().createConfigurationContext(newConfig);
        applyNightMode();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        applyNightMode();
    }
}
