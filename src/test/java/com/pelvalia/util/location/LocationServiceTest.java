/*
 * Exercises the location code under Robolectric. Each test first clears the SDK's static state,
 * then drives LocationService through the shadow LocationManager or direct onLocationChanged
 * calls. It checks what a RecordingObserver receives and what getCurrentLocation reports. The
 * tests cover three things: updates ending at stop and a preference-fixed location overriding real
 * fixes; the precision filter and PreGingerbreadLocationFinder's pick among cached fixes; and the
 * request parameters built from the SIM, network and geocoded countries.
 */
package com.pelvalia.util.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.pelvalia.util.AppEnvironment;
import com.pelvalia.util.RequestParamBuilder;
import com.pelvalia.util.SdkReset;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J14: LocationService fixes and observers, CountryLocator and the request parameters. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private Application app;
    private LocationManager locationManager;
    /**
     * Written by every RecordingObserver of the running test and read by its assertions; JUnit
     * makes a new test object per test, so it starts empty.
     */
    private final List<Location> seen = new ArrayList<Location>();

    /** Records what the service passes on. */
    private class RecordingObserver implements LocationObserver {
        public void onLocation(Location location) {
            seen.add(location);
        }
    }

    @Before
    public void setUp() throws Exception {
        SdkReset.reset();
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void newFixesReachObserversUntilStopThenTheFixedLocationWins() {
        LocationService service = AppEnvironment.getInstance(app).getLocationService();
        service.addObserver(new RecordingObserver());
        service.start();
        // The first fix also answers the one-shot request made at construction; the second comes
        // only through the updates that start requested.
        shadowOf(locationManager).simulateLocation(fix(52.0, 5.0));
        shadowOf(locationManager).simulateLocation(fix(53.0, 5.0));
        // Runs whatever the simulated fixes posted to the main looper before the observer's list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // How many entries the first fix produced depends on the requests it answered, so only the
        // newest entry is checked, and it must be the very object held as the current location.
        assertEquals(53.0, seen.get(seen.size() - 1).getLatitude(), 1e-9);
        assertSame(seen.get(seen.size() - 1), LocationService.getCurrentLocation());

        // After stop, the fix at 41,-3 must leave the count unchanged.
        int count = seen.size();
        service.stop();
        shadowOf(locationManager).simulateLocation(fix(41.0, -3.0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, seen.size());

        // The fixed location from the preferences wins over the real fix.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefs.location.fixed", true)
                .putString("prefs.location.lat", "48.85").putString("prefs.location.lon", "2.35").commit();
        // commit wrote the three preferences synchronously, so loadSettings sees them.
        service.loadSettings(app);
        assertEquals(48.85, LocationService.getCurrentLocation().getLatitude(), 1e-9);
        assertEquals(2.35, LocationService.getCurrentLocation().getLongitude(), 1e-9);
    }

    @Test
    public void moreNetworkPrecisionIsPassedOnAndTheFinderTakesTheNewestPreciseCachedFix() {
        LocationService service = AppEnvironment.getInstance(app).getLocationService();
        service.addObserver(new RecordingObserver());
        // Accuracy is in metres, smaller being more precise: 100 is passed on first, 20 is better
        // and passed on, and 500 is worse and dropped, giving two entries with 20 second.
        service.onLocationChanged(fix(LocationManager.NETWORK_PROVIDER, 100f, 0));
        service.onLocationChanged(fix(LocationManager.NETWORK_PROVIDER, 20f, 0));
        service.onLocationChanged(fix(LocationManager.NETWORK_PROVIDER, 500f, 0));
        assertEquals(2, seen.size());
        assertEquals(20f, seen.get(1).getAccuracy(), 0f);

        // An hour-old coarse network fix and a fresh GPS fix are cached.
        shadowOf(locationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 500f, 3600000));
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 10f, 0));
        assertEquals(10f, new PreGingerbreadLocationFinder(app).findLocation(0, 0).getAccuracy(), 0f);
    }

    @Test
    public void countryAndLanguageGiveTheRequestParameters() throws Exception {
        // Fixes the default locale, so lang is EN on any machine.
        Locale.setDefault(Locale.US);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso("nl");
        shadowOf(telephony).setNetworkCountryIso("be");
        LocationService service = AppEnvironment.getInstance(app).getLocationService();
        // SIM country nl gives countryCode NL, and network country be gives localCountryCode BE
        // while no address is known.
        assertEquals("countryCode=NL&lang=EN&localCountryCode=BE", params());

        // A reverse-geocoded address gives the local country; the SIM's country stays.
        Field field = CountryLocator.class.getDeclaredField("geocoder");
        field.setAccessible(true);
        Address address = new Address(Locale.US);
        address.setCountryCode("FR");
        address.setCountryName("France");
        shadowOf((Geocoder) field.get(service.getLocator())).setFromLocation(Collections.singletonList(address));
        service.start();
        shadowOf(locationManager).simulateLocation(fix(48.85, 2.35));
        // The address arrives asynchronously, so the loop yields and idles the main looper until
        // one is recorded, giving up after 5 seconds so the assertions fail instead of hanging.
        long end = System.currentTimeMillis() + 5000;
        while (CountryLocator.getLastAddress() == null && System.currentTimeMillis() < end) {
            Thread.yield();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("countryCode=NL&lang=EN&localCountryCode=FR", params());
        assertEquals("France", RequestParamBuilder.getInstance().countryName);
    }

    /**
     * Keeps only the three parameters, in a fixed order; one that is missing shows as null in the
     * string.
     */
    private static String params() {
        Uri.Builder builder = new Uri.Builder();
        RequestParamBuilder.getInstance().appendParams(builder);
        Uri uri = builder.build();
        return "countryCode=" + uri.getQueryParameter("countryCode") + "&lang=" + uri.getQueryParameter("lang")
                + "&localCountryCode=" + uri.getQueryParameter("localCountryCode");
    }

    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Takes a 10 m GPS fix at 52,5 dated now, then sets the given provider and accuracy and
     * backdates it by age milliseconds.
     */
    private static Location fix(String provider, float accuracy, long age) {
        Location location = fix(52.0, 5.0);
        location.setProvider(provider);
        location.setAccuracy(accuracy);
        location.setTime(location.getTime() - age);
        return location;
    }
}
