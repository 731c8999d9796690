package com.pelvalia.util.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unused")
public class CountryLocator {
	private static final String TAG = CountryLocator.class.getSimpleName();

	private final Geocoder geocoder;

	final HashSet<AddressListener> listeners = new HashSet<AddressListener>();

	private static String countryOverride;

	/**
	 * The detected country code (SIM, locale or reverse geocoding). A user
	 * override is kept separately in countryOverride.
	 */
	static String countryCode;

	private static String networkCountry;

	private static String language;

	/**
	 * The country name of the last reverse geocoded address
	 */
	String countryName;

	/** This is the last Address resolved */
	static Address lastAddress;
	/**
	 * True when the country was taken from the SIM
	 */
	boolean fromSim;

	ReverseGeocodeTask reverseTask;
	private Location lastLocation = new Location(TAG);

	public CountryLocator(Context context) {
		geocoder = new Geocoder(context);

		detectCountry(context);
	}

	public static String getLanguage() {
		return language;
	}

	public static Address getLastAddress() {
		return lastAddress;
	}

	/**
	 * A stored user override wins unless it is null or "AUTO".
	 */
	public static String getCountryCode(boolean includeOverride) {
		// when overrides are included, check countryOverride first
		if (includeOverride && countryOverride != null && !"AUTO".equals(countryOverride))
			return countryOverride;
		return countryCode;
	}

	public static String getNetworkCountry() {
		return networkCountry;
	}

	/** Detect the country from the device based on the SIM */
	private void detectCountry(Context context) {
		// Detection is skipped while a network country from an earlier instance is known, because
		// these fields are static.
		if (TextUtils.isEmpty(networkCountry) && TextUtils.isEmpty(networkCountry)) {

			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			if (tm != null) {
				// 2 = CDMA; the country defaults to US
				if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
					countryCode = "US";
					// fromSim stops reverse geocoding from replacing this code.
					fromSim = true;
				} else {
					// An empty SIM country falls back to the locale country, which can be empty
					// too.
					String simCountry = tm.getSimCountryIso().toUpperCase();

					fromSim = !TextUtils.isEmpty(simCountry);

					if (fromSim)
						countryCode = simCountry;
					else
						countryCode = Locale.getDefault().getCountry().toUpperCase();

					{
						String networkCountryIso = tm.getNetworkCountryIso().toUpperCase();
						if (!TextUtils.isEmpty(networkCountryIso))
							networkCountry = networkCountryIso;
						else
							networkCountry = null;
					}
				}
			} else {
				countryCode = Locale.getDefault().getCountry().toUpperCase();
				fromSim = false;
				networkCountry = null;
			}
		}

		updateLanguage();
	}
	
	/**
	 * Upper-cased language code, where zh becomes ZH-CN only for the simplified Chinese locale and
	 * ZH-TW otherwise. A change in language geocodes the current location again.
	 */
	private synchronized String updateLanguage()
	{
		Locale locale = Locale.getDefault();
		
		String lang = locale.getLanguage().toUpperCase();
		
		if("ZH".equals(lang))
		{
			if(Locale.SIMPLIFIED_CHINESE.equals(locale))
				lang +="-CN";
			else
				lang +="-TW";
		}
		if(language == null || !lang.equals(language)){
			language = lang;
			updateLocation(LocationService.getCurrentLocation());
		}
		return language;
	}

	/**
	 * Does nothing without listeners. Moves smaller than 0.001 degrees in both latitude and
	 * longitude (about 110 m north-south) are ignored.
	 */
	public void updateLocation(Location location) {
		if (location == null)
			return;
		synchronized (this) {
			synchronized (listeners) {
				if (listeners.isEmpty())
					return;
			}

			if (lastLocation != null) {
				double lat1 = lastLocation.getLatitude();
				double lon1 = lastLocation.getLongitude();

				double lat2 = location.getLatitude();
				double lon2 = location.getLongitude();

				if (Math.abs(lat1 - lat2) < 0.001 && Math.abs(lon1 - lon2) < 0.001)
					return;
			}

			requestAddress(location);
		}
	}

	/**
	 * Geocodes the location even when it is where the last one was, e.g. after the language
	 * changed. A pending task is cancelled, so only the latest location is geocoded.
	 */
	public void requestAddress(Location location) {
		if (location == null)
			return;
		synchronized (this) {
			lastLocation.setLatitude(location.getLatitude());
			lastLocation.setLongitude(location.getLongitude());

			if (reverseTask != null)
				reverseTask.cancel(true);

			reverseTask = new ReverseGeocodeTask(this, lastLocation);

			// executeOnExecutor is only available from Honeycomb onwards.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				reverseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				reverseTask.execute();
		}
	}

	public void addListener(AddressListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void loadCountryOverride(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		countryOverride = sp.getString("prefs.location.countrycode", null);
	}

	/**
	 * A blocking lookup, meant to run off the main thread. Returns null when there is no result,
	 * the coordinates are out of range, or an IO error occurs.
	 */
	Address reverseGeocode(Location location) {
		if (location == null)
			return null;

		try {
			List<Address> results = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

			if (results != null && !results.isEmpty())
				return results.get(0);
		} catch (IllegalArgumentException ignore) {
		} catch (IOException ignore) {
		}

		return null;
	}
}
