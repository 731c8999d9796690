/*
 * Callback that LocationNotifier calls for each location it passes on to observers.
 */
package com.pelvalia.util.location;

import android.location.Location;

public interface LocationObserver
{
	public void onLocation(Location location);
}
