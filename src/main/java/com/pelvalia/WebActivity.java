/*
 * Shows a web page in a WebView with a title bar, load progress, reload and share buttons and an
 * open-in-browser menu item. onCreate takes the URL from the intent, falling back to the about
 * URI, and tunes the WebView and user agent for the site. It then either loads the page with GET
 * and extra headers or submits the intent's post data through a generated form page. Client,
 * chrome, download and button listeners are built with this activity and can use its
 * package-private fields. Those fields hold the URL, loading views, YouTube and PDF viewer
 * availability and the PDF download task. Resume and pause start and stop cookie sync and the
 * WebView, and destroy cancels an unfinished download.
 */
package com.pelvalia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvalia.analytics.AnalyticsActivity;
import com.pelvalia.data.cache.FileDownloadListener;
import com.pelvalia.data.cache.FileDownloadTask;
import com.pelvalia.player.PlayerConfig;
import com.pelvalia.player.R;
import com.pelvalia.util.FontHelper;
import com.pelvalia.util.IntentUtils;
import com.pelvalia.util.RequestParamBuilder;
import com.pelvalia.util.WebViewUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebActivity
extends AnalyticsActivity
{
    private static final String TAG = WebActivity.class.getSimpleName();

    /**
     * Also the address the open in browser menu item hands to an external viewer.
     */
    String url = null;

    WebView webView;
    private final WebViewClient webViewClient = new LayarWebViewClient(this);

    ProgressBar progressBar;
    View loadingPanel;
    boolean youtubeAvailable;
    boolean pdfAvailable;
    /**
     * Set by checkYoutubeInstalled; non-null exactly when youtubeAvailable is true.
     */
    ResolveInfo youtubeInfo;

    /**
     * A running PDF download, if any; its listener is reattached on every resume, and it is
     * cancelled on destroy if not finished.
     */
    FileDownloadTask dataLoader;
    FileDownloadListener dataLoaderListener = new PdfLoadCallback(this);

    String pdfUrl;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, or the platform rejects the window feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layar_activity_web);

        Intent i = getIntent();
        webView = (WebView)findViewById(R.id.webview);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        loadingPanel = findViewById(R.id.loadingPanel);
        progressBar = (ProgressBar) findViewById(R.id.loadingProgress);
        progressBar.setIndeterminate(false);
        // A 0 to 100 scale, the range WebView reports page load progress in.
        progressBar.setMax(100);
        progressBar.setProgress(0);

        String title = i.getStringExtra("Title");
        if (title != null) {
            setTitle(title);
        }

        url = i.getStringExtra("UrlToOpen");

        // If no URL is specified, open the default about URI
        if(url == null) {
            url = RequestParamBuilder.getInstance().buildAboutUri().toString();
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setGeolocationEnabled(true);
        // Geolocation permissions are stored in the app cache directory.
        webView.getSettings().setGeolocationDatabasePath(getCacheDir().getAbsolutePath());

        webView.getSettings().setPluginsEnabled(true);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebProgressClient(this));
        webView.setDownloadListener(new VideoDownloadListener(this));

        // Both checks run once per creation and are not refreshed if apps are installed later.
        youtubeAvailable = checkYoutubeInstalled();
        pdfAvailable = isPdfViewerAvailable();

        // Report Android 2.1 in the user agent for youtube pages
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            if(url.contains("youtube.com/")) {
                String agent = webView.getSettings().getUserAgentString();
                // Replaces the text from Android up to the next semicolon, so Mozilla/5.0 (Linux;
                // U; Android X.Y; ...) becomes Mozilla/5.0 (Linux; U; Android 2.1; ...).
                int start = agent.indexOf("Android ");
                int end = agent.indexOf(";", start);
                int len = agent.length();
                agent = agent.substring(0, start) + "Android 2.1" + agent.substring(end, len);
                webView.getSettings().setUserAgentString(agent);
            }
        }

        // Use a generic WebKit user agent for twitter
        if (url.contains("twitter.com")) {
            webView.getSettings().setUserAgentString("Mozilla/5.0 AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
        }

        // check if this is a post or a get request
        if((i.getExtras() != null) && (i.getBooleanExtra("Post", false ))) {
            Bundle postData = i.getBundleExtra("PostData");
            if(postData != null) {
                String html = buildPostHtml(webView, url, postData);
                if(html != null) {
                    webView.loadData(html, "text/html", "utf-8");
                }
            }
        }
        else {
            Map<String, String> headers = new HashMap<String, String>();

            // Player-wide headers go first so a Referer extra can override one of the same name.
            headers.putAll(PlayerConfig.getInstance().getHeaders());

            if(i.hasExtra("Referer")) {
                headers.put("Referer", i.getStringExtra("Referer"));
            }

            webView.loadUrl(url, headers);
        }

        TextView tv = (TextView) findViewById(R.id.action_bar_title);
        // The title bar text only changes for a non-empty title, but the font is applied either
        // way.
        if (!TextUtils.isEmpty(title)) {
            tv.setText(title);
        }
        FontHelper.applyFont(tv);

        findViewById(R.id.btn_refresh).setOnClickListener(new ReloadClickListener(this));
        findViewById(R.id.btn_share).setOnClickListener(new ShareClickListener(this));
    }

    @Override
    protected void onResume() {
        // Cookie syncing runs only while the activity is in the foreground, matching stopSync in
        // onPause.
        CookieSyncManager.getInstance().startSync();

        if (dataLoader != null) {
            dataLoader.setListener(dataLoaderListener);
        }

        WebViewUtils.resume(webView);

        super.onResume();
    }

    @Override
    protected void onPause() {
        CookieSyncManager.getInstance().stopSync();

        WebViewUtils.pause(webView);

        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // disable the search key
        if (keyCode == KeyEvent.KEYCODE_SEARCH)
            return false;

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        // Dialog 111 asks whether to download; yes goes to PdfDownloadListener and no to
        // DismissFinishListener.
        case 111:
            return createDownloadDialog();
        }
        return super.onCreateDialog(id);
    }

    /**
     * A page whose form posts postData to url as soon as it loads.
     */
    private String buildPostHtml(WebView view, String url, Bundle postData) {
        // Every value is HTML-escaped, so quotes in the URL or data stay inside their attributes.
        // Example: url a?b=1 with {q: x"y} gives a form posting to a?b=1 with a hidden input q of
        // value x&quot;y, submitted on load.
        StringBuilder html = new StringBuilder("<html><body onload=\"document.forms[0].submit()\">")
                .append("<form method=\"post\" action=\"").append(TextUtils.htmlEncode(url)).append("\">");
        for (String key : postData.keySet()) {
            html.append("<input type=\"hidden\" name=\"").append(TextUtils.htmlEncode(key))
                    .append("\" value=\"").append(TextUtils.htmlEncode(postData.getString(key))).append("\"/>");
        }
        return html.append("</form></body></html>").toString();
    }

    /**
     * Returns true if the Youtube app is installed.
     */
    private boolean checkYoutubeInstalled() {
        Intent youtubeUri = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://"));
        // Passes the vnd.youtube view intent and the com.google.android.youtube package name to
        // IntentUtils.findResolveInfo.
        youtubeInfo = IntentUtils.findResolveInfo(this, youtubeUri, "com.google.android.youtube");
        return youtubeInfo != null;
    }

    /**
     * Return true if there is an application installed that can view PDFs.
     */
    private boolean isPdfViewerAvailable() {
        Intent openPdf = new Intent(Intent.ACTION_VIEW);
        // Only the MIME type is set, with no data URI.
        openPdf.setType("application/pdf");
        return IntentUtils.isIntentHandled(this, openPdf);
    }

    /**
     * Extract Youtube id string from web url
     */
    final String extractVideoId(String url) {
        if(TextUtils.isEmpty(url)) {
            return null;
        }
        // Takes the characters after ?v= up to the next &, =, # or ?. For example,
        // watch?v=abc123&t=5 gives abc123, while an id after &v= is not found.
        Pattern pattern = Pattern.compile("(?<=\\?v=)[^&=#\\?]+");
        Matcher m = pattern.matcher(url);
        try {
            if(m.find()) {
                return m.group();
            }
        } catch(Exception e) {
            // do nothing; null will be returned
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        // The WebView is stopped and destroyed before super; an unfinished download is then
        // cancelled and its reference cleared.
        webView.stopLoading();
        webView.destroy();
        super.onDestroy();

        if(dataLoader != null){
            if(dataLoader.getStatus() != AsyncTask.Status.FINISHED){
                dataLoader.cancel(true);
                dataLoader = null;
            }
        }
    }

    private AlertDialog createDownloadDialog() {
        return new AlertDialog.Builder(this)
        .setMessage(R.string.download_message)
        .setPositiveButton(getString(R.string.yes), new PdfDownloadListener(this))
        .setNegativeButton(R.string.no, new DismissFinishListener(this))
                .create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.layar_activity_web, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Hands url to any app that can view it, outside this WebView.
        if (id == R.id.menu_open_browser) {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
