/*
 * Tracks the device location and passes improved fixes on to registered observers and to a
 * CountryLocator. The constructor seeds the current location from a LocationFinder's last known
 * fixes and registers itself as that finder's listener, so any update the finder requests arrives
 * through onLocationChanged. Each new fix is stored in the static currentLocation and handed to a
 * LocationNotifier, which decides whether observers hear of it. start and stop switch continuous
 * LocationManager updates on and off. A fixed location from preferences can replace the real one,
 * and the fixed flag, the fixed location and the current location are static, so every instance
 * shares them.
 */
package com.pelvalia.util.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.pelvalia.util.LocationFinderFactory;

import java.util.HashSet;
import java.util.List;

public class LocationService implements LocationListener {

    private static final String TAG = LocationService.class.getSimpleName();

    private final LocationManager locationManager;
    private final LocationFinder finder;

    final CountryLocator locator;

    private boolean tracking;

    /**
     * Static and read by getCurrentLocation; only loadSettings changes it.
     */
    private static boolean fixed;
    private static Location fixedLocation;

    /**
     * The last location passed on to the observers.
     */
    Location lastLocation = null;

    /**
     * Static: the last fix received by any instance, null until the first one arrives.
     */
    private static Location currentLocation = null;
    private final Location defaultLocation = new Location(TAG);

    /**
     * Changed under its own lock; LocationNotifier iterates it under the same lock.
     */
    HashSet<LocationObserver> callbacks = new HashSet<LocationObserver>();
    /**
     * Run synchronously on the calling thread for each new fix.
     */
    private Runnable notifier = new LocationNotifier(this);

    public LocationService(Context context) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        finder = LocationFinderFactory.create(context);
        locator = new CountryLocator(context);

        // Set before findLocation so the finder requests a fresh update when its last known fix is
        // not good enough.
        finder.setListener(this);
        // minTime 0 accepts any last known fix. With accuracy 0, the finder also requests an
        // update unless the fix reports an accuracy of exactly 0.
        currentLocation = finder.findLocation(0, 0);

        // Runs after the locator exists, because loadSettings uses it.
        loadSettings(context);
    }

    public CountryLocator getLocator() {
        return locator;
    }

    /**
     * Requests continuous updates for the observers, until stop.
     */
    public void start() {
        tracking = true;
        requestUpdates();
    }

    public void addObserver(LocationObserver observer) {
        synchronized (callbacks) {
            callbacks.add(observer);
        }
    }

    public void removeObserver(LocationObserver observer) {
        synchronized (callbacks) {
            callbacks.remove(observer);
        }
    }

    public void stop() {
        // Stops any pending single-update request from the finder, then the continuous updates.
        finder.cancel();
        removeUpdates();
        tracking = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null)
            return;

        // Stored before the notifier runs because the notifier reads it back through
        // getCurrentLocation. In fixed mode it sees the fixed location instead.
        currentLocation = location;
        notifier.run();
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Any status change picks providers again through requestUpdates.
        requestUpdates();
    }

    /**
     * Clears this listener's registrations first so repeated calls don't stack up. Once a fix is
     * known, only the best enabled fine-accuracy provider is used. With no fix yet, every enabled
     * provider is registered.
     */
    private void requestUpdates() {
        removeUpdates();

        if (currentLocation != null) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            String bestProvider = locationManager.getBestProvider(criteria, true);

            if (bestProvider != null) {
                locationManager.requestLocationUpdates(bestProvider, 0, 0, this);
            }
        } else {
            // No location yet: listen to all enabled providers
            List<String> providers = locationManager.getProviders(true);
            for (String provider : providers)
                locationManager.requestLocationUpdates(provider, 0, 0, this);
        }
    }

    private void removeUpdates() {
        locationManager.removeUpdates(this);
    }


    /**
     * Reads fixed mode and coordinates; a missing coordinate defaults to "0". The fixed Location
     * is created once and then changed in place. The locator is told only when the mode flips.
     */
    public void loadSettings(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean fixedEnabled = sp.getBoolean("prefs.location.fixed", false);

        locator.loadCountryOverride(context);

        try {
            if (fixedLocation == null)
                fixedLocation = new Location("FIXED_LOCATION");

            String latitude = sp.getString("prefs.location.lat", "0");
            String longitude = sp.getString("prefs.location.lon", "0");
            // If latitude parses but longitude fails, the new latitude is already set when the
            // exception is caught.
            fixedLocation.setLatitude(Double.parseDouble(latitude));
            fixedLocation.setLongitude(Double.parseDouble(longitude));

            // when switching between fixed and real location, pass the
            // now current location on to the locator
            if (fixedEnabled != fixed) {
                fixed = fixedEnabled;
                locator.updateLocation(getCurrentLocation());
            }
        } catch (NumberFormatException ignore) {
            // An unparsable coordinate turns fixed mode off, and the locator gets the real location.
            if (fixed) {
                fixed = false;
                locator.updateLocation(getCurrentLocation());
            }
        }

    }

    /**
     * Returns the fixed location while fixed mode is on, even when a real fix exists; otherwise it
     * returns the last real fix, which may be null.
     */
    public static Location getCurrentLocation() {
        return fixed ? fixedLocation : currentLocation;
    }
}
