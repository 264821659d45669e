// Stand-in for Google's Places SDK com.google.android.libraries.places.widget.model.AutocompleteActivityMode
// (the Places service is not available here).
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    FULLSCREEN
}
