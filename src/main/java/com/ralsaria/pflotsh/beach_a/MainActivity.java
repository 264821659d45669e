/*
 * Sets up the shared map activity for the beach layer by fixing counts, image type, layer and
 * version name, then hands over to the parent setup.
 */
package com.ralsaria.pflotsh.beach_a;

import android.os.Bundle;

import com.ralsaria.pflotsh.library_a.MapsActivity;
import com.ralsaria.pflotsh.library_a.WeatherHelper;

public class MainActivity extends MapsActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // must be run before super.onCreate
        setCounts(0, WeatherHelper.getHourStep(""));
        setImageType("");
        setLayers("beach");
        setVersionName("3.2.3");
        super.onCreate(savedInstanceState);
    }

}
