// Stand-in for Google's Places SDK com.google.android.libraries.places.api.model.LocationRestriction
// (the Places service is not available here).
package com.google.android.libraries.places.api.model;

public interface LocationRestriction {
}
