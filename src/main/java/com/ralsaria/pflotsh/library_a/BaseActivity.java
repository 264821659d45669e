package com.ralsaria.pflotsh.library_a;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Superclass of the screens with an action bar. Like MapsActivity it wraps the base context in the
 * preferred language, so a language chosen with "@lang:" reaches every screen.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applyPreferredLanguage(newBase));
    }
}
