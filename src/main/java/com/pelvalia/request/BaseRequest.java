/*
 * Base for server calls. Subclasses implement doRequest; execute runs it synchronously and then
 * passes the response to every registered observer. executeAsync stores a listener and wraps the
 * request in a RequestTask that runs in the background. buildUrl assembles a path-and-query URL
 * from request params, observer params, the session id, a version, and the country and language.
 * The observer set is static and shared by all requests, and every access locks on the set itself.
 */
package com.pelvalia.request;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.pelvalia.analytics.AnalyticsHelper;
import com.pelvalia.util.location.CountryLocator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class BaseRequest {
    private static final String TAG = BaseRequest.class.getSimpleName();
    /**
     * Shared by all request instances; elements are cast to RequestObserver when read.
     */
    private static final Set observers = new HashSet();
    
    /**
     * Set by executeAsync before the task starts; the task reads it when it delivers a response.
     */
    protected ResponseListener listener;
    
    public BaseResponse execute() {
        BaseResponse response = doRequest();
        // Observers see every result, errors included, on the calling thread, which is the
        // background thread when the request runs through RequestTask.
        notifyObservers(response);
        return response;
    }
    
    public RequestTask executeAsync(ResponseListener listener) {
        this.listener = listener;
        RequestTask task = new RequestTask(this);
        
        // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool executor
        // is used to let requests run in parallel; older versions call execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
        return task;
    }

    protected abstract BaseResponse doRequest();

    protected String buildUrl(String path) {
        return buildUrl(path, null);
    }

    protected String buildUrl(String path, Map params) {
        Uri.Builder uriBuilder = new Uri.Builder();
        // Only the path is set, with no scheme or host, so callers send the URL to a separately
        // built HttpHost.
        uriBuilder.path(path);
        if (params != null) {
            Iterator i = params.keySet().iterator();
            while (i.hasNext()) {
                String key = (String)i.next();
                uriBuilder.appendQueryParameter(key, ((String)params.get(key)));
            }
        }
        // Observer params are appended after request params, and appendQueryParameter adds rather
        // than replaces, so a key present in both is sent twice.
        Map globalParams = getGlobalParams();
        Iterator i = globalParams.keySet().iterator();
        String key;
        while (i.hasNext()) {
            key = (String)i.next();
            uriBuilder.appendQueryParameter(key, ((String)globalParams.get(key)));
        }

        uriBuilder.appendQueryParameter("phoneId", AnalyticsHelper.getSessionId());
        uriBuilder.appendQueryParameter("version", "7.1");

        // countryCode and localCountryCode are skipped when null or empty, while lang is skipped
        // only when null.
        String countryCode = CountryLocator.getCountryCode(true);
        String localCountryCode = CountryLocator.getNetworkCountry();
        String language = CountryLocator.getLanguage();
        if (!TextUtils.isEmpty(countryCode)) {
            uriBuilder.appendQueryParameter("countryCode", countryCode);
        }

        if (!TextUtils.isEmpty(localCountryCode)) {
            uriBuilder.appendQueryParameter("localCountryCode", localCountryCode);
        }

        if (language != null) {
            uriBuilder.appendQueryParameter("lang", language);
        }

        return uriBuilder.build().toString();
    }

    protected static void notifyObservers(BaseResponse response) {
        synchronized (observers) {
            Iterator i = observers.iterator();
            while (i.hasNext()) {
                RequestObserver observer = (RequestObserver)i.next();
                // Each observer is called while the set's lock is held.
                observer.onResponse(response);
            }
        }
    }
    
    protected static Map getGlobalParams() {
        Map<String, String> params = new HashMap<String, String>();
        synchronized (observers) {
            Iterator i = observers.iterator();
            while (i.hasNext()) {
                RequestObserver observer = (RequestObserver)i.next();
                // For a key supplied by several observers, the one iterated last wins; HashSet
                // order is unspecified, so which one that is is not fixed.
                params.putAll(observer.getParams());
            }
        }
        return params;
    }
}
