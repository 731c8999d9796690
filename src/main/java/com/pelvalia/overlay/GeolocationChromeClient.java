package com.pelvalia.overlay;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

/**
 * Grants web pages access to geolocation.
 */
class GeolocationChromeClient extends WebChromeClient {

	final WebOverlay owner;
	
	GeolocationChromeClient(WebOverlay owner) {
		this.owner = owner;
	}
	
	/**
	 * Allow access to geolocation API.
	 */
	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		callback.invoke(origin, true, false);
	}	
}
