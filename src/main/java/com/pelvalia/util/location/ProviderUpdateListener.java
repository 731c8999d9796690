/*
 * Receives the updates that PreGingerbreadLocationFinder requested from one provider, forwards the
 * fix to that finder's listener, and then unregisters itself, so the request acts as a single
 * update.
 */
package com.pelvalia.util.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

class ProviderUpdateListener implements LocationListener {
	final PreGingerbreadLocationFinder owner;
	
	ProviderUpdateListener(PreGingerbreadLocationFinder owner)
	{
		this.owner = owner;
	}

	public void onLocationChanged(Location location) {
		Log.d(PreGingerbreadLocationFinder.TAG,
				"Single Location Update Received: " + location.getLatitude()
						+ "," + location.getLongitude());

		if (owner.listener != null && location != null)
			owner.listener.onLocationChanged(location);
		// Runs even when there is no listener, so the registration ends after the first callback.
		owner.locationManager.removeUpdates(owner.updateListener);
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}
}
