package com.pelvalia.util.location;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;

import java.util.List;

/*
 * Uses the single update intent to get a location. This class is not thread-safe.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class IntentLocationFinder implements LocationFinder {

	protected static String TAG = "LastLocationFinder";
	protected static String ACTION = "com.pelvalia.SINGLE_LOCATION_UPDATE_ACTION";

	protected LocationManager locationManager;
	protected PendingIntent pendingIntent;
	protected Criteria criteria;
	protected LocationListener listener;
	protected SingleUpdateReceiver receiver = new SingleUpdateReceiver(this);
	protected Context context;

	public IntentLocationFinder(Context context) {
		this.context = context;
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		// FLAG_UPDATE_CURRENT returns the same PendingIntent for ACTION, so cancel removes the
		// same request that findLocation made.
		pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/*
	 * Returns the most accurate last known location newer than minTime, or
	 * else the newest older one. If a listener is set and the result is not
	 * good enough, a single update is requested as well.
	 */
	public Location findLocation(int accuracy, long minTime) {
		// With these starting values, the first fix that qualifies always wins.
		Location bestResult = null;
		float bestAccuracy = Float.MAX_VALUE;
		long bestTime = Long.MIN_VALUE;

		// Iterate through all the providers on the system, keeping
		// note of the most accurate result newer than minTime.
		// If there is none, keep the newest Location.
		List<String> matchingProviders = locationManager.getAllProviders();
		for (String provider : matchingProviders) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				float locationAccuracy = location.getAccuracy();
				long time = location.getTime();

				// A fix timed exactly at minTime matches neither branch. Once a newer fix is
				// taken, bestAccuracy is no longer MAX_VALUE, so older fixes are ignored.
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
		// any fix with a nonzero accuracy triggers a request.
		if (listener != null && (bestTime < minTime || bestAccuracy > accuracy)) {
			// Request a single location update
			List<String> providers = locationManager.getProviders(criteria, true);
			// No enabled coarse provider: the receiver is not registered.
			if(providers.isEmpty())
				return bestResult;
			IntentFilter filter = new IntentFilter(ACTION);
			// Registered before the request so the broadcast cannot arrive unheard. The receiver
			// unregisters itself on the first broadcast.
			receiver.register(context, filter);
			locationManager.requestSingleUpdate(criteria, pendingIntent);
		}

		return bestResult;
	}

	public void setListener(LocationListener listener) {
		this.listener = listener;
	}

	@Override
	public void cancel() {
		// unregister does nothing when nothing is registered, so cancel may be called at any time.
		locationManager.removeUpdates(pendingIntent);
		receiver.unregister(context);
	}

}
