/*
 * Stores the chosen language code in default shared preferences and builds Contexts whose
 * resources use it. A missing preference falls back to R.string.default_language. setLanguage
 * saves and then applies, while applyPreferredLanguage only applies the saved value.
 */
package com.ralsaria.pflotsh.library_a;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleHelper {
    public static String getPreferredLanguage(Context ctx) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        return preferences.getString("com.example.pflotsh.preferredlanguage", ctx.getString(R.string.default_language));
    }

    @SuppressLint("ApplySharedPref")
    private static void saveLanguage(Context ctx, String lang) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = preferences.edit();
        // commit() writes synchronously, so the value is stored before the new context is built.
        editor.putString("com.example.pflotsh.preferredlanguage", lang).commit();
    }

    public static Context setLanguage(Context ctx, String lang) {
        saveLanguage(ctx, lang);
        return createLocaleContext(ctx, lang);
    }

    private static Context createLocaleContext(Context context, String lang) {
        Locale locale = new Locale(lang);
        // Also changes the JVM-wide default Locale, not just the returned context.
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        // Copies the configuration so the original resources keep their locale.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    public static Context applyPreferredLanguage(Context context) {
        String lang = getPreferredLanguage(context);
        return createLocaleContext(context, lang);
    }

}
