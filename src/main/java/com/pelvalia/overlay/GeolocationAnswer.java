/*
 * One instance serves as both the click and the cancel listener of a permission dialog, so every
 * way the dialog can close passes an answer to the callback.
 */
package com.pelvalia.overlay;

import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;

/**
 * Hands the user's answer to a page's location request to the web view: OK allows it, Cancel,
 * back or a tap outside deny it. Nothing is retained, so the origin is asked again next time.
 */
class GeolocationAnswer implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

	final String origin;
	final GeolocationPermissions.Callback callback;
	
	GeolocationAnswer(String origin, GeolocationPermissions.Callback callback) {
		this.origin = origin;
		this.callback = callback;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any button other than the positive one, such as a negative or neutral one, counts as a
		// denial.
		callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		callback.invoke(origin, false, false);
	}
}
