/*
 * Handles one camera preview frame during a scan. While a scan request is still running, the frame
 * is dropped. Otherwise the share of the frame identified as a QR code is measured. A mostly
 * non-QR frame is saved as a grayscale JPEG and uploaded from the UI thread. A QR frame schedules
 * the no-target task when no target is tracked.
 */
package com.pelvalia.player.vision;

import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.Log;

import com.pelvalia.util.ImageUtil;

class QrPreviewCallback implements Camera.PreviewCallback {
  final VisionActivity activity;

  QrPreviewCallback(VisionActivity activity) {
    this.activity = activity;
  }

  public void onPreviewFrame(byte[] data, Camera camera) {
    synchronized (this) {
      // A missing task or a FINISHED one lets the frame through; any other status drops it.
      if ((activity.requestTask != null) && activity.requestTask.getStatus() != AsyncTask.Status.FINISHED) {
        return;
      }

      Camera.Size size = activity.scanner.getPreviewSize2();

      final float qrCoverage = ImageUtil.removeQRCode(data, size.width, size.height);
      Log.d(VisionActivity.TAG, "QR code percentage = " + qrCoverage);

      // if less than 10% of the image could be identified as a QR code
      if (qrCoverage < 0.1f) {
        String scanImagePath = activity.getExternalCacheDir() + "/scan.jpg";
        ImageUtil.scaleAndWriteGrayscaleJPEG(data, size.width, size.height, 480, scanImagePath, 80);
        activity.runOnUiThread(new ScanUploadRunnable(this, scanImagePath));
      } else {
        if (activity.trackedTargetCount == 0) {
          activity.bracketsView.postDelayed(activity.noTargetRunnable, 4200);
        }
      }
    }
  }
}
