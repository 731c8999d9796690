/*
 * Fetches a page off the UI thread with jsoup and carries cookies in both directions through the
 * WebView CookieManager. loadPage sends the stored cookies, fetches the document, stores any
 * cookies the server set, and makes sure a viewport meta tag asks for
 * target-densitydpi=device-dpi. onPostExecute then loads that HTML into the owner's WebView with
 * the document's base URI, so relative links resolve. It clears owner.loadTask whether or not the
 * fetch succeeded.
 */
package com.pelvalia.overlay;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Load html page.
 */
class PageLoadTask extends AsyncTask<String, Void, String> {

	final WebOverlay owner;
	/**
	 * Both are set by loadPage and used by applyHtml, as the base URL and the history URL.
	 */
	private String baseUri;
	private String host;
	
	PageLoadTask(WebOverlay owner) {
		this.owner = owner;
	}

	@Override
	protected String doInBackground(String... params) {
		return loadPage(params);
	}

	protected String loadPage(String... params) {
		String host = params[0];
		this.host = host;
		try {
			Connection conn = Jsoup.connect(host);
			
			CookieManager cookieManager = CookieManager.getInstance();
			String cookie = cookieManager.getCookie(host);
			if ( cookie != null && !"".equals(cookie) ) {
				// The header is split on "; " and each pair on its first '=' only, so values that
				// contain '=' stay whole, and entries without '=' are dropped. For example, "a=1;
				// b=x=y" sends a=1 and b=x=y.
				String[] cookievalues = cookie.split("; ");
				for (String cookievalue : cookievalues) {
					String[] value = cookievalue.split("=", 2);
					if ( value.length == 2 ) {
						conn.cookie(value[0], value[1]);
					}
				}
			}
			
			Document response = conn.get();
			baseUri = response.baseUri();
			
			Map<String, String> cookies = conn.response().cookies();
			if ( cookies != null && cookies.size() > 0 ) {
				for ( Map.Entry<String, String> entry : cookies.entrySet() ) {
					cookieManager.setCookie(host, entry.getKey() + "=" + entry.getValue());
				}
				CookieSyncManager.getInstance().sync();
			}
			
			Element head = response.head();
			if ( head != null ) {
				Elements meta = head.getElementsByAttributeValue("name", "viewport");
				Element viewport = null;
				// When several elements carry name="viewport", the last meta element wins.
				for ( int i = 0; i < meta.size(); i++ ) {
					if ( "meta".equals(meta.get(i).tagName() )) {
						viewport = meta.get(i);
					}
				}
				
				if ( viewport != null ) {
					String content = viewport.attr("content");
					// The density setting is appended, so existing viewport settings such as width
					// are kept.
					if ( content != null && !content.contains("target-densitydpi") ) {
						viewport.attr("content", content + ", " + "target-densitydpi=device-dpi");
					}
				} else {
					// A page with no viewport meta tag gets one at the start of its head.
					head.prepend("<meta name='viewport' content='target-densitydpi=device-dpi' />");
				}
			}
			
			return response.html();
			
		} catch (IllegalArgumentException e) {
			Log.e(WebOverlay.TAG, "Failed to load data", e);
		} catch (IOException e) {
			Log.e(WebOverlay.TAG, "Failed to load data", e);
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		applyHtml(result);
	}

	/**
	 * Set the html to web view.
	 * 
	 * @param html Webpage html.
	 */
	protected void applyHtml(String html) {
		// Nothing is loaded when the fetch failed or the WebView was already released, but
		// loadTask is cleared in every case.
		if (html != null && owner.webView != null) {
			owner.webView.loadDataWithBaseURL(baseUri, html, "text/html", "utf-8", host);
		}
		owner.loadTask = null;
	}
}
