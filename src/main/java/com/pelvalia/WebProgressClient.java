/*
 * Feeds WebView page-load progress into the web activity's progress bar and loading panel, and
 * asks the user before granting a site's geolocation request. The panel is toggled only while no
 * PDF download is running, so page progress does not hide the panel PdfLoadCallback is using.
 */
package com.pelvalia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class WebProgressClient extends WebChromeClient {

    final WebActivity webActivity;

    WebProgressClient(WebActivity webActivity) {
        this.webActivity = webActivity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // The bar value updates even during a download.
        this.webActivity.progressBar.setProgress(newProgress);
        if (webActivity.dataLoader == null || webActivity.dataLoader.getStatus() == AsyncTask.Status.FINISHED) {
            // Hidden at 100 and shown for any lower value.
            webActivity.loadingPanel.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        // A closing activity denies the request without showing a dialog.
        if (webActivity.isFinishing()) {
            callback.invoke(origin, false, false);
            return;
        }
        // Each way out of the dialog answers the callback once with retain false, so the site must
        // ask again next time.
        new AlertDialog.Builder(webActivity)
                .setCancelable(true)
                .setMessage(origin + " would like to use your location")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Granted for this request only, since retain is false.
                        callback.invoke(origin, true, false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, false, false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Backing out or touching outside counts as a denial.
                        callback.invoke(origin, false, false);
                    }
                })
                .show();
    }
}
