// Stand-in for Google's Places SDK com.google.android.libraries.places.widget.Autocomplete (the Places service is
// not available here): the intent starts the stand-in AutocompleteActivity, whose result carries the Place or a Status.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {
    static final String EXTRA_FIELDS = "places.fields";
    static final String EXTRA_BOUNDS = "places.bounds";
    static final String EXTRA_NAME = "places.name";
    static final String EXTRA_LATITUDE = "places.latitude";
    static final String EXTRA_LONGITUDE = "places.longitude";
    static final String EXTRA_STATUS_MESSAGE = "places.status_message";

    private Autocomplete() {
    }

    public static class IntentBuilder {
        private final List<Place.Field> fields;
        private RectangularBounds restriction;

        /**
         * The mode is ignored here, while the Places SDK uses it to show the search either
         * fullscreen or as an overlay.
         */
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            this.fields = fields;
        }

        public IntentBuilder setLocationRestriction(RectangularBounds restriction) {
            this.restriction = restriction;
            return this;
        }

        public Intent build(Context context) {
            Intent intent = new Intent(context, AutocompleteActivity.class);
            String[] names = new String[fields.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = fields.get(i).name();
            }
            intent.putExtra(EXTRA_FIELDS, names);
            if (restriction != null) {
                LatLng sw = restriction.getSouthwest();
                LatLng ne = restriction.getNortheast();
                intent.putExtra(EXTRA_BOUNDS, new double[]{sw.latitude, sw.longitude, ne.latitude, ne.longitude});
            }
            return intent;
        }
    }

    public static Place getPlaceFromIntent(Intent intent) {
        LatLng latLng = intent.hasExtra(EXTRA_LATITUDE)
                ? new LatLng(intent.getDoubleExtra(EXTRA_LATITUDE, 0), intent.getDoubleExtra(EXTRA_LONGITUDE, 0)) : null;
        return new Place(intent.getStringExtra(EXTRA_NAME), latLng);
    }

    public static Status getStatusFromIntent(Intent intent) {
        return new Status(intent.getStringExtra(EXTRA_STATUS_MESSAGE));
    }
}
