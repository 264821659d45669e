// Stand-in for Google's Places SDK com.google.android.libraries.places.api.Places (the Places service is not
// available here; the autocomplete stand-in looks names up with android.location.Geocoder instead).
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private static String apiKey;

    private Places() {
    }

    public static void initialize(Context context, String key) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("API key must not be null or empty");
        }
        apiKey = key;
    }

    public static boolean isInitialized() {
        return apiKey != null;
    }
}
