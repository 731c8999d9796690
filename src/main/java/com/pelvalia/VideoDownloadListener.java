/*
 * WebView download handler that opens video downloads in the in-app VideoActivity instead of
 * saving them; other MIME types are ignored.
 */
package com.pelvalia;

import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

class VideoDownloadListener implements DownloadListener {

    final WebActivity webActivity;

    VideoDownloadListener(WebActivity webActivity) {
        this.webActivity = webActivity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {
        if (!mimetype.startsWith("video/")) return; // only video downloads are handled
        Intent intent = new Intent(this.webActivity, VideoActivity.class);  // launch video player
        intent.setData(Uri.parse(url));
        // The web activity is not finished, so it stays beneath the player.
        this.webActivity.startActivity(intent);
    }
}
