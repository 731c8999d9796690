package com.pelvalia.util.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.List;

/**
 * Location finder for pre-gingerbread sdk versions. For gingerbread and above
 * IntentLocationFinder is used.
 * */
public class PreGingerbreadLocationFinder implements LocationFinder {

	protected static String TAG = "PreGingerbreadLastLocationFinder";
	protected LocationManager locationManager;
	protected Criteria criteria;
	protected LocationListener listener;
	protected LocationListener updateListener = new ProviderUpdateListener(
			this);
	protected Context context;

	public PreGingerbreadLocationFinder(Context context) {
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		this.context = context;
	}

	/*
	 * Returns the most accurate last known location newer than minTime, or
	 * else the newest older one. If a listener is set and the result is not
	 * good enough, location updates are requested from the best provider.
	 */
	public Location findLocation(int accuracy, long minTime) {

		// With these starting values, the first fix that qualifies always wins.
		Location bestResult = null;
		float bestAccuracy = Float.MAX_VALUE;
		long bestTime = Long.MIN_VALUE;

		// Iterate through all the providers on the system, keeping
		// note of the most accurate result newer than minTime.
		List<String> matchingProviders = locationManager.getAllProviders();
		for (String provider : matchingProviders) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				float locationAccuracy = location.getAccuracy();
				long time = location.getTime();

				if (time > minTime && locationAccuracy < bestAccuracy) {
					bestResult = location;
					bestAccuracy = locationAccuracy;
					bestTime = time;
				} else if (time < minTime && bestAccuracy == Float.MAX_VALUE
						&& time > bestTime) {
					bestResult = location;
					bestTime = time;
				}
			}
		}

		// Also true when nothing was found, since bestTime stays at MIN_VALUE. With accuracy 0,
		// any fix with a nonzero accuracy triggers.
		if (listener != null && (bestTime < minTime || bestAccuracy > accuracy)) {
			// Register for location updates
			String provider = locationManager.getBestProvider(criteria, true);
			if (provider != null) {
				// Zero time and distance deliver every fix. ProviderUpdateListener removes itself
				// after the first one. The main looper runs the callbacks on the main thread.
				locationManager.requestLocationUpdates(provider, 0L, 0.0f,
						updateListener, context.getMainLooper());
			}
		}

		return bestResult;
	}

	public void setListener(LocationListener listener) {
		this.listener = listener;
	}

	@Override
	public void cancel() {
		locationManager.removeUpdates(updateListener);
	}

}
