/*
 * Runs CountryLocator's reverse geocoding of one location at the lowest thread priority. On
 * completion it stores the address in CountryLocator's shared fields and notifies the address
 * listeners.
 */
package com.pelvalia.util.location;

import android.location.Address;
import android.location.Location;
import android.os.Process;

import com.pelvalia.util.PriorityAsyncTask;

/** Reverse geocoder background task */
class ReverseGeocodeTask extends PriorityAsyncTask<Void, String, Address> {
	private final Location location;
	private Object lastCountryCode;
	final CountryLocator owner;
	
	public ReverseGeocodeTask(CountryLocator locator, Location location)
	{
		this.owner = locator;
		this.location = location;
	}

	@Override
	protected String threadName() {
		return ReverseGeocodeTask.class.getSimpleName();
	}

	@Override
	protected Address runInBackground(Void... params) {
		Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
		
		return owner.reverseGeocode(location);
	}
	
	protected void onResolved(Address result)
	{
		super.onPostExecute(result);
		
		// A failed or empty geocode changes nothing, and reverseTask stays set.
		if(result == null)
			return;

		CountryLocator.lastAddress = result;
		
		String countryCode = CountryLocator.lastAddress.getCountryCode();

		if (lastCountryCode == null || !lastCountryCode.equals(countryCode)) {			
			lastCountryCode = countryCode;
			
			// A SIM-derived country is kept; only a country taken from the locale is replaced by
			// the geocoded one.
			if (!owner.fromSim)
				CountryLocator.countryCode = countryCode;
			
			owner.countryName = CountryLocator.lastAddress.getCountryName();
		}

		if(owner.countryName == null)
			owner.countryName = CountryLocator.lastAddress.getCountryName();

		synchronized (owner.listeners) {
			for (AddressListener listener : owner.listeners)
				listener.onAddress(result);
		}

		// Uses the same lock as requestAddress, which reads and replaces reverseTask.
		synchronized (owner) {
			owner.reverseTask = null;
		}
	}
	
	@Override
	protected void onPostExecute(Address result)
	{
		onResolved(result);
	}
}
