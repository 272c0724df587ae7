/*
 * Returns a cached location from the system LocationManager, reached through the static
 * application context, or null when no listed provider has one; it never asks for a fresh fix.
 */
package com.alvetra.caponate.util.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.alvetra.caponate.ApplicationContextProvider;

public class LocManager {
    private static LocManager instance;

    public static LocManager getInstance() {
        if (instance == null) {
            instance = new LocManager();
        }
        return instance;
    }

    public Location getCurrentLocation(boolean enabledOnly) {
        LocationManager locationManager = (LocationManager) ApplicationContextProvider.getContext().getSystemService(Context.LOCATION_SERVICE);
        // Providers are tried in the order getProviders lists them, and the first non-null fix
        // wins whatever its age or accuracy; enabledOnly limits the list to enabled providers.
        for (String provider : locationManager.getProviders(enabledOnly)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                return location;
            }
        }
        return null;
    }
}
