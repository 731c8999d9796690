/*
 * Performs one background HTTP POST of an analytics body. The constructor fixes the URL, key and
 * body. doInBackground opens the connection, writes the body as UTF-8 and returns the response
 * status.
 */
package com.pelvalia.analytics;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs one session's event text to the analytics host, with the session key as
 * X-Layar-Session-Id.
 */
class AnalyticsUploadTask extends AsyncTask<Void, Void, Integer> {
  private static final String TAG = AnalyticsUploadTask.class.getSimpleName();

  private final String url;
  private final String sessionKey;
  private final String body;

  AnalyticsUploadTask(String url, String sessionKey, String body) {
    this.url = url;
    this.sessionKey = sessionKey;
    this.body = body;
  }

  @Override
  protected Integer doInBackground(Void... params) {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      // Connecting and reading each wait up to 20 seconds.
      connection.setConnectTimeout(20000);
      connection.setReadTimeout(20000);
      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
      connection.setRequestProperty("X-Layar-Session-Id", sessionKey);
      OutputStream out = connection.getOutputStream();
      out.write(body.getBytes("UTF-8"));
      out.close();
      int status = connection.getResponseCode();
      connection.disconnect();
      return status;
    } catch (IOException e) {
      // The events of a failed upload are dropped.
      Log.w(TAG, "analytics upload failed: " + e);
      // The task's result is the HTTP status whatever its value, or -1 when the request itself
      // failed.
      return -1;
    }
  }
}
