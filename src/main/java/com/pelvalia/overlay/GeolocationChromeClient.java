/*
 * Handles WebView geolocation prompts for a WebOverlay by showing a dialog whose message names the
 * requesting origin. One GeolocationAnswer serves as OK, Cancel and dismiss listener, so every way
 * out of the dialog reaches it.
 */
package com.pelvalia.overlay;

import android.app.AlertDialog;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

import com.pelvalia.player.R;

/**
 * Asks the user before web pages get access to geolocation.
 */
class GeolocationChromeClient extends WebChromeClient {

	final WebOverlay owner;
	
	GeolocationChromeClient(WebOverlay owner) {
		this.owner = owner;
	}
	
	/**
	 * Allow access to geolocation API only when the user agrees.
	 */
	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		// The dialog is built on the owner's view context, so this depends on that view existing;
		// the answer object holds the origin and callback it is given.
		GeolocationAnswer answer = new GeolocationAnswer(origin, callback);
		new AlertDialog.Builder(owner.view.getContext())
				.setMessage(owner.view.getContext().getString(R.string.geolocation_prompt, origin))
				.setPositiveButton(android.R.string.ok, answer)
				.setNegativeButton(android.R.string.cancel, answer)
				.setOnCancelListener(answer)
				.show();
	}	
}
