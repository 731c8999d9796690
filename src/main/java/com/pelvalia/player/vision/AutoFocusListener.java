/*
 * When an autofocus pass ends, whether it succeeded or not, asks the scanner for a single preview
 * frame for the activity's preview callback.
 */
package com.pelvalia.player.vision;

import android.hardware.Camera;

class AutoFocusListener implements Camera.AutoFocusCallback {
  final VisionActivity activity;

  AutoFocusListener(VisionActivity activity) {
    this.activity = activity;
  }

  public void onAutoFocus(boolean success, Camera camera) {
    activity.scanner.setOneShotPreviewCallback(activity.previewCallback);
  }
}
