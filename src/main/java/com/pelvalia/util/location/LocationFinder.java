/*
 * Contract for finding a location: findLocation returns a last known fix, and updates it requests
 * go to the listener given by setListener until cancel.
 */
package com.pelvalia.util.location;

import android.location.Location;
import android.location.LocationListener;

public interface LocationFinder {
	public Location findLocation(int accuracy, long minTime);
	public void setListener(LocationListener listener);
	public void cancel();
}
