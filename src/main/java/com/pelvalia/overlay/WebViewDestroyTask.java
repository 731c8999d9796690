/*
 * Holds one web view so that destroy can be posted to run on that view's thread; the view is not
 * usable after run.
 */
package com.pelvalia.overlay;

import android.webkit.WebView;

/**
 * Destroys a dropped web view on the thread that made it, ending its page and scripts.
 */
class WebViewDestroyTask implements Runnable {

	final WebView webView;
	
	WebViewDestroyTask(WebView webView) {
		this.webView = webView;
	}
	
	@Override
	public void run() {
		webView.destroy();
	}
}
