// Stand-in for Google's Places SDK com.google.android.libraries.places.api.model.Place (the Places service is not
// available here): a found place with the fields the autocomplete request asked for (others are null).
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class Place {
    public enum Field {
        LAT_LNG, NAME
    }

    private final String name;
    private final LatLng latLng;

    public Place(String name, LatLng latLng) {
        this.name = name;
        this.latLng = latLng;
    }

    public String getName() {
        return name;
    }

    /** Null: the ADDRESS field is never requested. */
    public String getAddress() {
        return null;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    @Override
    public String toString() {
        return "Place{name=" + name + ", latLng=" + latLng + "}";
    }
}
