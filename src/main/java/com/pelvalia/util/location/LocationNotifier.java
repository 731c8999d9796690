package com.pelvalia.util.location;

import android.location.Location;
import android.location.LocationManager;

/**
 * Passes the current location on when it is the first, when it comes from GPS, or when it is
 * more precise than the last one (a smaller accuracy radius).
 */
class LocationNotifier implements Runnable {
	final LocationService tracker ;
	
	LocationNotifier(LocationService tracker)
	{
		this.tracker = tracker;
	}
	
	public void run()
	{
		Location location = LocationService.getCurrentLocation();
	    
	    boolean success = tracker.lastLocation == null;

		if(!success)
		{
			String providerName = location.getProvider();
			
		    if(LocationManager.GPS_PROVIDER.equals(providerName))
		    	success = true;
		    else
		    	success = tracker.lastLocation.getAccuracy() > location.getAccuracy();
		}
		
		if(success)
		{
	        synchronized(tracker.callbacks)
	        {
	        	for(LocationObserver cb : tracker.callbacks)
	        		cb.onLocation(location);
	        }

	        // Updated after the observers run, so the next comparison is against this location.
	        tracker.lastLocation = location;
	        tracker.locator.updateLocation(location);
		}
	}
}
