/*
 * Receives the broadcast from IntentLocationFinder's single-update PendingIntent. It takes the fix
 * from the intent extras, forwards it to the finder's listener, and clears both its own
 * registration and the pending location request.
 */
package com.pelvalia.util.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

public class SingleUpdateReceiver extends BroadcastReceiver {
	/**
	 * Makes unregister do nothing on a second call, for example from onReceive and then cancel.
	 */
	private boolean registered = false;
	final IntentLocationFinder owner;

	protected SingleUpdateReceiver(IntentLocationFinder owner)
	{
		this.owner = owner;
	}

	public void register(Context context, IntentFilter filter) {
		registered = true;
		context.registerReceiver(this, filter);
	}

	public void unregister(Context context) {
		if (registered) {
			context.unregisterReceiver(this);
		}
		registered = false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Unregisters before handling the fix, so later broadcasts of the action are not received.
		unregister(context);

		Bundle extras = intent.getExtras();
		Location location = (Location)extras.get(LocationManager.KEY_LOCATION_CHANGED);
		
		if (owner.listener != null && location != null)
			owner.listener.onLocationChanged(location);
		owner.locationManager.removeUpdates(owner.pendingIntent);
	}
};
