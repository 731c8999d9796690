/*
 * Runs one blocking HTTP GET per call, adding conditional headers from a cached entry, and reduces
 * the response to ResponseHeaders: status, a no-cache flag, Last-Modified, Expires and ETag. Those
 * headers go to the callback together with the body stream, or the callback's onError is called.
 * The finally block closes the stream and consumes the entity after the callback returns, so the
 * callback must read the stream before returning.
 */
package com.pelvalia.data.cache;

import android.text.TextUtils;

import com.pelvalia.util.LayarHttpClient;
import com.pelvalia.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.cookie.DateUtils;

/**
 * Fetches resources over HTTP, sending conditional headers for cached entries.
 * 
 */
class HttpCacheLoader {
  public void load(String url, FetchCallback callback, boolean hasCachedFile) {
    // Passes no entry, so no conditional headers are sent whatever hasCachedFile says.
    fetch(url, null, callback, hasCachedFile);
  }

  public void fetch(final String url, CacheEntry entry, final FetchCallback callback, final boolean hasCachedFile) {
    
    
    HttpGet get = null;
    HttpResponse response = null;
    HttpEntity entity = null;
    InputStream is = null;
    ResponseHeaders rh = null;
    
    try {
      get = new HttpGet(url);
      
      // we have an existing entry
      if (entry != null && hasCachedFile) {
        if (entry.timestamp > 0) {
          // The millisecond timestamp is sent in the HTTP date format, in GMT.
          get.addHeader("If-Modified-Since", formatHttpDate(entry.timestamp));
        }
        if (!TextUtils.isEmpty(entry.etag)) {
          get.addHeader("If-None-Match", entry.etag);
        }
      }
      response = LayarHttpClient.executeGet(get, true);
      entity = response.getEntity();
      rh = new ResponseHeaders(response.getStatusLine().getStatusCode(), hasNoCache(response), lastModified(response), expires(response), etag(response));

      // A 304 on a fetch with a cached file passes a null stream, meaning the cached copy is
      // current. Without hasCachedFile, a 304 takes the stream branch below.
      if (rh.statusCode == 304 && hasCachedFile) { // file not modified and hasCachedFile = true
        callback.onResponse(url, null, rh);
      }
      else if (rh.statusCode == 200 || rh.statusCode == 304) {
        is = LayarHttpClient.getResponseStream(response);
        callback.onResponse(url, is, rh);
      }
      else { // some http error
        // Every other status, including redirects other than 304 and all 4xx and 5xx codes, is an
        // error.
        callback.onError(url);
      }
    }
    catch (IllegalArgumentException e) {
      // HttpGet throws IllegalArgumentException for a URL that is not a valid URI.
      callback.onError(url);
    }
    catch (Exception e) {
      // This also catches exceptions thrown by the callback itself, so onError can follow a call
      // to onResponse.
      callback.onError(url);
    }
    finally {
      StreamUtils.closeQuietly(is);
      if (entity != null) {
        try {
          entity.consumeContent();
        }
        catch (IOException e) {
          // nothing to do here
        }
      }
    }
  }

  private boolean hasNoCache(HttpResponse response) {
    Header[] headers = response.getHeaders("Cache-control");
    for (Header header : headers) {
      HeaderElement[] elements = header.getElements();
      for (HeaderElement e : elements) {
        String name = e.getName();
        // A no-cache or no-store directive in any Cache-control header marks the response as not
        // cacheable.
        if ("no-cache".equals(name) || "no-store".equals(name)) {
          return true;
        }
      }
    }
    return false;
  }

  private long lastModified(HttpResponse response) {
    // Without Last-Modified the current time is used, so store records it and the next fetch sends
    // If-Modified-Since with that time.
    return parseDateHeader(response, "Last-Modified", new Date().getTime());
  }

  private long expires(HttpResponse response) {
    // Expires defaults to -1, which FileCache.store skips because it copies only positive values.
    return parseDateHeader(response, "Expires", -1);
  }

  @SuppressWarnings("deprecation")
  private long parseDateHeader(HttpResponse response, String headerName, long def) {
    try {
      Header dateHeader = response.getFirstHeader(headerName);
      if (dateHeader == null) {
        return def;
      }

      String dateString = dateHeader.getValue();
      if (dateString == null) {
        return def;
      }

      // An unrecognised date format throws, and the catch returns the default.
      Date date = DateUtils.parseDate(dateString);
      return date.getTime();
    }
    catch (Exception e) {
      e.printStackTrace();
      return def;
    }
  }

  private String etag(HttpResponse response) {
    try {
      Header eTagHeader = response.getFirstHeader("ETag");

      if (eTagHeader == null) {
        return null;
      }

      return eTagHeader.getValue();

    }
    catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public static String formatHttpDate(long time) {
    // Locale.US keeps the day and month names in English whatever the device locale is.
    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
    return sdf.format(new Date(time));
  }

}
