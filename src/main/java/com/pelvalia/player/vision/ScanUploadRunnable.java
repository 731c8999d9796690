/*
 * Starts an image search request for the saved scan file and stores the running task in the
 * activity, where new preview frames check it.
 */
package com.pelvalia.player.vision;

import com.pelvalia.request.ImageSearchRequest;

class ScanUploadRunnable implements Runnable {
  final QrPreviewCallback callback;
  final String path;

  ScanUploadRunnable(QrPreviewCallback callback, String path) {
    this.callback = callback;
    this.path = path;
  }

  public void run() {
    ImageSearchRequest request = new ImageSearchRequest(path, null, null);
    callback.activity.requestTask = request.executeAsync(callback.activity);
  }
}
