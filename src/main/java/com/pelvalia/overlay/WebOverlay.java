/*
 * Shows a web page as a textured overlay. ViewOverlay rasterizes the view, while this class
 * creates the WebView, fetches the HTML with PageLoadTask and loads it in. Until
 * OverlayWebViewClient sets pageLoaded, draw shows the throbber, touches are ignored and isLooping
 * reports true; after that, drawing and touches go through ViewOverlay. release syncs cookies,
 * posts the WebView's destruction to the handler and cancels any pending load.
 */
package com.pelvalia.overlay;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvalia.data.POI;
import com.pelvalia.util.TaskExecutor;
import com.pelvalia.render.anim.ModelMatrix;

import javax.microedition.khronos.opengles.GL10;

public class WebOverlay extends ViewOverlay {

	static final String TAG = WebOverlay.class.getSimpleName();
	
	/** Resolves the size of the overlay. */
	public static int getWidth(POI poi) {
		// Falls back to 512 pixels when the POI has no viewport; the same value sizes both the
		// overlay and the WebView layout.
		if (poi.poiObject.viewport != null) {
			return poi.poiObject.viewport.width;
		}
		return 512;
	}

	/** Resolves the size of the overlay. */
	public static int getHeight(POI poi) {
		if (poi.poiObject.viewport != null) {
			return poi.poiObject.viewport.height;
		}
		return 512;
	}

	/**
	 * When null, scroll bars are off, zoom keeps the WebView default and the overlay counts as
	 * fullscreen.
	 */
	private POI.Viewport viewport;
	
	/** Downloads and parses website html. */
	PageLoadTask loadTask;
	
	/** Handles link navigation and page load completion. */
	private WebViewClient webViewClient = new OverlayWebViewClient(this);
	
	/** View implementation for the page. */
	WebView webView;
	
	/** Whether the page has been loaded. */
	boolean pageLoaded;
	
	/**
	 * Drawn in place of the page until it has loaded.
	 */
	private ThrobberOverlay fallbackRenderer;

	private TouchListener touchListener;
	
	public WebOverlay(Context context, Handler handler, POI poi, ThrobberOverlay renderer) {
		super(context, handler, poi, getWidth(poi), getHeight(poi));
		this.viewport = poi.poiObject.viewport;
		this.fallbackRenderer = renderer;
	}

	@Override
	protected View createView(Context context, final POI poi) {
		
		webView = new WebView(context);
		webView.layout(0, 0, getWidth(poi), getHeight(poi));
		
		// enable Javascript, DOM storage and geolocation
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		
		webView.getSettings().setGeolocationEnabled(true);
		// Prompts for geolocation are answered through GeolocationChromeClient, which is set
		// below.
		webView.getSettings().setGeolocationDatabasePath(context.getCacheDir().getAbsolutePath());
		
		// disable scroll bars
		if ( viewport == null || !viewport.scrollBarsEnabled ) {
			webView.setHorizontalScrollBarEnabled(false);
			webView.setVerticalScrollBarEnabled(false);
		}
		
		// enable zooming
		if ( viewport != null ) {
			webView.getSettings().setSupportZoom(viewport.zoomEnabled);
		}
		
		// default to transparent color
		webView.setBackgroundColor(0);

		// Enable drawing cache.
		webView.setDrawingCacheEnabled(true);
		
		// handle navigation and page completion
		webView.setWebViewClient(webViewClient);
		
		webView.setWebChromeClient(new GeolocationChromeClient(this));
		
		// The HTML arrives asynchronously, so the WebView is returned before it has content; the
		// task clears loadTask itself when it finishes.
		loadTask = new PageLoadTask(this);
		TaskExecutor.execute(loadTask, new String[] { poi.poiObject.url });

		return webView;
	}

	@Override
	public void draw(GL10 gl, ModelMatrix transformMatrix, float alpha, float brightness, boolean focused, int sizeIndex) {
		if ( pageLoaded ) {
			super.draw(gl, transformMatrix, alpha, brightness, focused, sizeIndex);
		} else {
			fallbackRenderer.draw(gl, transformMatrix, alpha, brightness, focused, sizeIndex);
		}
	}

	@Override
	protected void bindTexture(GL10 gl) {
		super.bindTexture(gl);
	}

	@Override
	public boolean isFullscreen() {
		// Without a viewport the overlay counts as fullscreen; otherwise the viewport's
		// interactive flag decides.
		return viewport != null ? viewport.interactive : true;
	}

	@Override
	public boolean onTouch(MotionEvent event, float[] startVector, float[] direction, int[] viewport) {
		
		if ( !pageLoaded ) {
			return false;
		}
		
		// The listener fires only when the base class reports that it handled the event.
		if ( super.onTouch(event, startVector, direction, viewport) ) {
			if ( touchListener != null ) {
				touchListener.onInteraction();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean isLooping() {
		// True only while the page is loading, which is when the throbber is drawn.
		return !pageLoaded;
	}

	@Override
	public void release() {

		Log.d(TAG, "clearResources(), force cookie sync");

		// Ensure that cookies are pushed to storage.
		CookieSyncManager.getInstance().sync();
		
		// drop the web view and destroy it on the handler's thread, which made it
		if ( webView != null ) {
			// Destruction runs on the handler's thread, and the field is cleared at once so
			// applyHtml skips a released view.
			handler.post(new WebViewDestroyTask(webView));
		}
		webView = null;
		
		// cancel loading
		if ( loadTask != null ) {
			// cancel(true) may interrupt the background fetch in progress.
			loadTask.cancel(true);
		}
	}

	public void setTouchListener(TouchListener listener) {
		this.touchListener = listener;
	}
}
