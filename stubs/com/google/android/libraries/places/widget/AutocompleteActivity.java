// Stand-in for Google's Places SDK com.google.android.libraries.places.widget.AutocompleteActivity (the Places
// service is not available here): a text field; the typed name is looked up with android.location.Geocoder and
// the first match inside the location restriction (when one is set) is the answer. RESULT_OK carries it as the
// Place (the fields asked for), RESULT_ERROR a Status when nothing is found or the lookup fails; Back cancels.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = 2;

    private static final int MAX_RESULTS = 5;

    private EditText query;
    private Geocoder geocoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        geocoder = new Geocoder(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        query = new EditText(this);
        query.setHint("Search");
        query.setSingleLine(true);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setOnEditorActionListener((v, actionId, event) -> {
            search();
            return true;
        });
        Button button = new Button(this);
        button.setText("Search");
        button.setOnClickListener(v -> search());
        layout.addView(query);
        layout.addView(button);
        setContentView(layout);
    }

    private void search() {
        final String name = query.getText().toString().trim();
        if (name.isEmpty()) {
            return;
        }
        if (!Geocoder.isPresent()) {
            answerError("No geocoder on this device");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            geocoder.getFromLocationName(name, MAX_RESULTS, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    runOnUiThread(() -> answer(name, addresses));
                }

                @Override
                public void onError(String errorMessage) {
                    runOnUiThread(() -> answerError(errorMessage));
                }
            });
        } else {
            new Thread(() -> {
                try {
                    List<Address> addresses = geocoder.getFromLocationName(name, MAX_RESULTS);
                    runOnUiThread(() -> answer(name, addresses));
                } catch (IOException | IllegalArgumentException e) {
                    runOnUiThread(() -> answerError(e.toString()));
                }
            }).start();
        }
    }

    private void answer(String name, List<Address> addresses) {
        double[] bounds = getIntent().getDoubleArrayExtra(Autocomplete.EXTRA_BOUNDS);
        for (Address address : addresses == null ? Collections.<Address>emptyList() : addresses) {
            if (address.hasLatitude() && address.hasLongitude() && (bounds == null || inside(address, bounds))) {
                Intent result = new Intent();
                List<String> fields = Arrays.asList(getIntent().getStringArrayExtra(Autocomplete.EXTRA_FIELDS));
                if (fields.contains("NAME")) {
                    // The name returned is the Geocoder's feature name, or the typed text when
                    // that is null, whereas the Places SDK returns the place's own name.
                    result.putExtra(Autocomplete.EXTRA_NAME, address.getFeatureName() != null ? address.getFeatureName() : name);
                }
                if (fields.contains("LAT_LNG")) {
                    result.putExtra(Autocomplete.EXTRA_LATITUDE, address.getLatitude());
                    result.putExtra(Autocomplete.EXTRA_LONGITUDE, address.getLongitude());
                }
                setResult(RESULT_OK, result);
                finish();
                return;
            }
        }
        answerError("No place found for \"" + name + "\"");
    }

    /** bounds: south, west, north, east; east below west means the box crosses the date line. */
    private static boolean inside(Address address, double[] bounds) {
        double lat = address.getLatitude();
        double lng = address.getLongitude();
        boolean inLng = bounds[1] <= bounds[3] ? lng >= bounds[1] && lng <= bounds[3] : lng >= bounds[1] || lng <= bounds[3];
        return lat >= bounds[0] && lat <= bounds[2] && inLng;
    }

    private void answerError(String message) {
        Intent result = new Intent();
        result.putExtra(Autocomplete.EXTRA_STATUS_MESSAGE, message);
        setResult(RESULT_ERROR, result);
        finish();
    }
}
