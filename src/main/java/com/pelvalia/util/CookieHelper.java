/*
 * Process-wide holder: initialize creates the CookieSyncManager and the single CookieHelper around
 * CookieManager's shared instance, and getInstance returns that helper afterwards.
 */
package com.pelvalia.util;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * Gives the WebView cookies of a URL as a Cookie header value, so requests outside the WebView
 * carry them too.
 */
public class CookieHelper {
    private static CookieHelper instance = null;

    private final CookieManager cookieManager;

    private CookieHelper(CookieManager cookieManager) {
        this.cookieManager = cookieManager;
    }

    /**
     * Creates the CookieSyncManager that the web screens call through CookieSyncManager.getInstance().
     */
    public static void initialize(Context context) {
        CookieSyncManager.createInstance(context);
        instance = new CookieHelper(CookieManager.getInstance());
    }

    public static CookieHelper getInstance() {
        // Null until initialize has run; a later initialize replaces the instance.
        return instance;
    }

    /**
     * Returns the cookies stored for url as "name=value; name2=value2", or null when there are none.
     */
    public String getCookieHeader(String url) {
        // Asks CookieManager on every call; nothing is cached here.
        return cookieManager.getCookie(url);
    }
}
