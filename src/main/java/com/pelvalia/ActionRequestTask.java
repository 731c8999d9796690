/*
 * Runs one PoiAction's HTTP request off the UI thread for ActionHandlingActivity. onPreExecute
 * shows the optional progress dialog. doInBackground builds a GET or POST request, adds the
 * layer's cookies when the hosts match, and reads the response. onPostExecute follows any
 * redirect, dismisses the dialog and shows the response text as a toast. Every failure path yields
 * null, so nothing is shown.
 */
package com.pelvalia;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelvalia.data.PoiAction;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.util.AppEnvironment;
import com.pelvalia.util.CookieHelper;
import com.pelvalia.util.LayarHttpClient;
import com.pelvalia.util.RequestParamBuilder;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

class ActionRequestTask extends AsyncTask<Void, Void, String> {

    private final Layer20 layer;
    private final PoiAction action;
    /**
     * Set in doInBackground from a 302 location header and read in onPostExecute, which AsyncTask
     * runs afterwards on the UI thread.
     */
    private String redirectUrl = null;
    final ActionHandlingActivity activity;

    public ActionRequestTask(ActionHandlingActivity activity, Layer20 layer, PoiAction action) {
        this.activity = activity;
        this.layer = layer;
        this.action = action;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shows the progress dialog, or only clears the tracked one when createProgressDialog
        // returns null.
        activity.showDialog(activity.createProgressDialog(action));
    }

    @Override
    protected String doInBackground(Void... params) {

        try {
            if (!AppEnvironment.requireInstance().isNetworkConnected()) {
                return null;
            }
            Uri uri = Uri.parse(action.uri);

            HttpUriRequest request;
            // For GET, the params go into the URL through buildUrl; otherwise attachParams adds
            // them to a POST request.
            if (action.usesGetMethod()) {
                String url = RequestParamBuilder.getInstance().buildUrl(action.uri, action.params);
                request = new HttpGet(url);
            } else {
                request = RequestParamBuilder.getInstance().attachParams(
                        new HttpPost(action.uri), action.params);
            }

            // Cookies are sent only when the action's host equals the cookie URL's host; the same
            // value goes into both a custom header and the standard Cookie header.
            if (layer.getCookieUrl() != null
                    && isSameHost(uri, String.valueOf(layer.getCookieUrl()))) {
                String cookie = CookieHelper.getInstance().getCookieHeader(layer.getCookieUrl());
                if (cookie != null && cookie.length() > 0) {
                    request.setHeader("X-Layar-Dev-Cookies", cookie);
                    request.addHeader("Cookie", cookie);
                }
            }
            HttpResponse response = LayarHttpClient.executeOAuth(new HttpHost(uri.getHost()),
                    request);
            int status = response.getStatusLine().getStatusCode();
            if (status == 200) {
                try {
                    return LayarHttpClient.readResponseBody(uri.toString(), response);
                } catch (IllegalStateException e) {
                    return null;
                }
            } else if (status == 302) {
                try {
                    Header header = response.getFirstHeader("location");
                    if (header != null) {
                        redirectUrl = header.getValue();
                    }
                    String responseBody = LayarHttpClient.readResponseBody(uri.toString(), response);
                    // A 302 stores the location for onPostExecute and also returns the trimmed
                    // body as the message.
                    return responseBody.trim();
                } catch (IllegalStateException e) {
                    return null;
                }
            } else {
                // Any other status, a read failure or an IOException yields null.
                return null;
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean isSameHost(Uri target, String cookieUrl) {
        String host = target.getHost();
        String cookieHost = Uri.parse(cookieUrl).getHost();
        // The comparison ignores letter case, and a target without a host never matches.
        return host != null && host.equalsIgnoreCase(cookieHost);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if (redirectUrl != null) {
            // Redirects to the custom schemes go to handleUri; any other redirect opens in
            // WebActivity through openWebPage.
            if (redirectUrl.startsWith("layar://") || redirectUrl.startsWith("layarshare")) {
                activity.handleUri(Uri.parse(redirectUrl));
            } else {
                String url = RequestParamBuilder.getInstance().buildUrl(redirectUrl, action.params);
                activity.openWebPage(layer, url, action);
            }
        }
        if (activity.getIntent() != null
                && activity.getIntent().getData() != null
                && activity.getIntent().getData().toString()
                .equals("layarshare")) {
            activity.handleUri(activity.getIntent().getData());
        }

        activity.dismissDialog();

        // A null or empty result, as every failure path returns, shows nothing.
        if (!TextUtils.isEmpty(result)) {
            Toast.makeText(activity.getApplicationContext(), result, Toast.LENGTH_SHORT)
                    .show();
        }
    }
}
