/*
 * Intercepts every link a WebOverlay page follows and turns it into an activity launch, so the
 * page itself is never replaced. The custom video and audio schemes are rewritten to plain http
 * and opened in the native player activities, app-link addresses go out as an implicit intent, and
 * everything else opens in the in-app browser. When a page finishes, it sets the owner's
 * pageLoaded flag, which switches the overlay from its throbber to the page.
 */
package com.pelvalia.overlay;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvalia.AudioActivity;
import com.pelvalia.VideoActivity;
import com.pelvalia.WebActivity;
import com.pelvalia.util.DeviceQuirks;

/**
 * Routes link navigation and tracks page loading.
 */
class OverlayWebViewClient extends WebViewClient {

	final WebOverlay owner;
	
	OverlayWebViewClient(WebOverlay owner) {
		this.owner = owner;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		if (url.startsWith("video://")) {
			
			// redefine url for handling by mobile player
			String realUrl = url.replaceFirst("video://", "http://");
			
			// open url with native player instead of a web application
			Intent intent = new Intent(view.getContext(), VideoActivity.class);
			intent.setData(Uri.parse(realUrl));
			view.getContext().startActivity(intent);
		} else if (url.startsWith("audio://")) {
			
			// redefine url for handling by mobile player
			String realUrl = url.replaceFirst("audio://", "http://");
			
			// open url with native player instead of a web application
			Intent intent = new Intent(view.getContext(), AudioActivity.class);
			intent.setData(Uri.parse(realUrl));
			view.getContext().startActivity(intent);
		} else if (url.startsWith("http://m.app.example/open/") || url.startsWith("layar://")) {

			// The web form of an app link is rewritten to the app scheme, so both forms give the
			// same data URI. The intent names no component, so the system picks the handling
			// activity.
			Uri actionURI = Uri.parse(url.replace("http://m.app.example/open/", "layar://"));
			Intent intent = new Intent();
			intent.setData(actionURI);

			view.getContext().startActivity(intent);
			
		} else {
			// open the URL in the in-app browser
			Intent intent = new Intent(view.getContext(), WebActivity.class);
			// The address travels as an extra named UrlToOpen, not as intent data as in the
			// branches above.
			intent.putExtra("UrlToOpen", url);
			view.getContext().startActivity(intent);
		}
		// Always returns true, so the WebView never loads the followed link itself.
		return true;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		
		// indicate page has finished loading
		owner.pageLoaded = true;
		
		// Ensure that cookies are pushed to storage.
		CookieSyncManager.getInstance().sync();
		
		// Request a UI redraw on affected Android versions.
		if ( DeviceQuirks.isPreHoneycomb() ) {
			view.getContext().sendBroadcast(new Intent("com.pelvalia.redraw_ui"));			
		}
	}
}
