/*
 * Routes URLs seen by the web activity's WebView. shouldOverrideUrlLoading decides for each
 * navigated URL whether the WebView loads it or whether it goes to the YouTube app, the in-app
 * video or audio player, back to the caller as a result, or to a chooser. onPageStarted runs a
 * second check through handleUrl for video-site and PDF links, and the redirected flag stops
 * handleUrl from handing off twice. onPageFinished syncs cookies, closes the activity with
 * RESULT_OK on a return page, and swaps a localhost placeholder for the activity's URL.
 */
package com.pelvalia;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.pelvalia.player.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

class LayarWebViewClient extends WebViewClient {

    final WebActivity webActivity;
    /**
     * Set once handleUrl has started another app and finished the activity; it is never cleared
     * here, so every later handleUrl call returns at once.
     */
    private boolean redirected;

    LayarWebViewClient(WebActivity webActivity) {
        this.webActivity = webActivity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            if (url.contains("youtube.com") && this.webActivity.youtubeAvailable) {
                String decoded = null;
                String id;
                try {
                    // If UTF-8 decoding failed, decoded would stay null and be passed on as it is.
                    decoded = URLDecoder.decode(url, "UTF-8");
                } catch (UnsupportedEncodingException ignored) {
                }
                // Hands off only when an id was found and a resolved YouTube activity is known;
                // otherwise the URL falls through to the checks below.
                if (!TextUtils.isEmpty(id = this.webActivity.extractVideoId(decoded)) && this.webActivity.youtubeInfo != null) {
                    view.stopLoading();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + id));
                    // The explicit component targets that resolved activity directly, so no
                    // chooser appears.
                    intent.setComponent(new ComponentName(this.webActivity.youtubeInfo.activityInfo.applicationInfo.packageName, this.webActivity.youtubeInfo.activityInfo.name));
                    this.webActivity.startActivity(intent);
                    this.webActivity.finish();
                    return true;
                }
            }
            // Every https URL, and every http URL except the open-link prefix, stays in the
            // WebView, so the branches below only see that prefix and other schemes.
            if (url.startsWith("https")) {
                return false;
            }
            if (url.startsWith("http") && !url.startsWith("http://m.viewer.example/open/")) {
                return false;
            }

            if (url.startsWith("video://")) {
                String videoUrl = url.replaceFirst("video://", "http://");
                Intent viewIntent = new Intent(view.getContext(), VideoActivity.class);
                viewIntent.setData(Uri.parse(videoUrl));
                view.getContext().startActivity(viewIntent);
                return true;
            } else if (url.startsWith("audio://")) {
                String audioUrl = url.replaceFirst("audio://", "http://");
                Intent viewIntent = new Intent(view.getContext(), AudioActivity.class);
                viewIntent.setData(Uri.parse(audioUrl));
                view.getContext().startActivity(viewIntent);
                return true;
            } else if (url.startsWith("http://m.viewer.example/open/") || url.startsWith("layar://")) {
                // Both the open-link prefix and the custom scheme reach the caller as one
                // custom-scheme URI with RESULT_LAYER_CHANGED, then the activity closes.
                Uri uri = Uri.parse(url.replace("http://m.viewer.example/open/", "layar://"));
                Intent urlIntent = new Intent();
                urlIntent.setData(uri);
                this.webActivity.setResult(ActionHandlingActivity.RESULT_LAYER_CHANGED, urlIntent);
                this.webActivity.finish();
                return true;
            } else {
                Uri uri = Uri.parse(url);
                // Codes 0 and 4 to 7 open the URI in a chooser; any other code opens nothing, yet
                // the method still returns true, so the WebView never loads it.
                int callbackResult = CallbackUriParser.getCallbackResultCode(uri);
                switch (callbackResult) {
                    case 0:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        if (!TextUtils.isEmpty(url) && url.contains("youtube")) {
                            int ofs;
                            // Everything from the first ? on is dropped, e.g. a?v=1 becomes a.
                            if ((ofs = url.indexOf("?")) != -1) {
                                uri = Uri.parse(url.substring(0, ofs));
                            }
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // Needed for the start to succeed when the WebView's context is not an
                        // Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        view.getContext().startActivity(Intent.createChooser(intent, "Choose application"));
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Handle the error
        Toast.makeText(webActivity, R.string.unable_to_connect, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called from onPageStarted, which ignores the return value, so only the hand-offs and side
     * effects count.
     */
    private boolean handleUrl(String url) {

        if (redirected) {
            return true; // already handed off to another application
        }

        // Video-site links go to whichever app handles ACTION_VIEW, and the web activity closes.
        if (url.contains("vimeo.com/")) {
            webActivity.webView.stopLoading();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            webActivity.startActivity(intent);
            webActivity.finish();
            redirected = true;
            return true;
        }

        if (url.contains("youtube.com") && webActivity.youtubeAvailable) {

            String decoded = null;
            try {

                decoded = URLDecoder.decode(url, "UTF-8");

            } catch (UnsupportedEncodingException ignored) {
            }

            String id = webActivity.extractVideoId(decoded);
            if (!TextUtils.isEmpty(id) && webActivity.youtubeInfo != null) {
                webActivity.webView.stopLoading();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + id));
                intent.setComponent(new ComponentName(webActivity.youtubeInfo.activityInfo.applicationInfo.packageName, webActivity.youtubeInfo.activityInfo.name));
                // Unlike the shouldOverrideUrlLoading path, these flags clear activities above the
                // target and reset its task if needed.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                webActivity.startActivity(intent);
                webActivity.finish();
                redirected = true;
                return true;
            }
        }

        // Docs viewer links, in plain or URL-encoded form, are left alone; a URL with a query
        // after .pdf (a.pdf?x=1) fails endsWith and is not intercepted.
        if (!TextUtils.isEmpty(url) && !url.contains("docs.google.com") && // do not intercept Google docs view links
                !url.contains(URLEncoder.encode("docs.google.com")) && url.endsWith(".pdf") && // try to handle PDF links with an external viewer
                (url.startsWith("https") || url.startsWith("http"))) {
            webActivity.webView.stopLoading();

            if (webActivity.pdfAvailable) { // pdf download supported
                // Only when no download is running (dataLoader null or FINISHED); otherwise the
                // click just stops loading.
                if (webActivity.dataLoader == null || webActivity.dataLoader.getStatus() == AsyncTask.Status.FINISHED) {
                    // pdfUrl carries the URL to the download step, which reads it from there.
                    webActivity.pdfUrl = url;
                    webActivity.showDialog(111);
                }
            } else {
                //use Google docs viewer
                String googleDocsUrl = "http://docs.google.com/gview?embedded=true&url=" + URLEncoder.encode(url);
                // With no PDF download support, the Docs viewer URL opens in an external app and
                // the activity closes.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(googleDocsUrl));
                webActivity.startActivity(intent);
                webActivity.finish();
                Toast.makeText(webActivity.getApplicationContext(), R.string.leaving_message, Toast.LENGTH_LONG).show();
            }

            // True for both PDF branches.
            return true;
        }

        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        // Cookies are synced on every finished page, before the early return below.
        CookieSyncManager.getInstance().sync();
        // The return page closes the activity with RESULT_OK without ever making the view visible.
        if (url.startsWith("http://dev.viewer.example/media/getbacktoapp.html")) {
            this.webActivity.setResult(Activity.RESULT_OK);
            this.webActivity.finish();
            return;
        }

        super.onPageFinished(view, url);
        // The view is shown once a page has finished.
        view.setVisibility(View.VISIBLE);

        // With no target URL the WebView stays on the page it just finished.
        if (this.webActivity.url == null) {
            return;
        }
        // The localhost placeholder is replaced by the activity's URL only after it has finished
        // loading.
        if ("http://localhost/".equals(url)) {
            view.loadUrl(this.webActivity.url);
            return;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        handleUrl(url);
    }
}
