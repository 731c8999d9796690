/*
 * Static wrappers that call WebView.onPause and onResume on Honeycomb and later and do nothing on
 * older levels; callers pair pause with resume as their screen hides and shows.
 */
package com.pelvalia.util;

import android.os.Build;
import android.webkit.WebView;

/**
 * WebView calls that exist only on some API levels.
 */
public class WebViewUtils {

    /**
     * Pauses the view's plugins, media and animations while its screen is not shown.
     */
    public static void pause(WebView webView) {
        // WebView.onPause is public only from Honeycomb onwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onPause();
        }
    }

    /**
     * Resumes what pause paused, when its screen is shown again.
     */
    public static void resume(WebView webView) {
        // WebView.onResume is public only from Honeycomb onwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onResume();
        }
    }
}
