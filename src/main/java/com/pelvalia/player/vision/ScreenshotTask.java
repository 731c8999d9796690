/*
 * After the base controller saves the screenshot, opens the screenshot screen with the image URI,
 * the current layer, the file path and the social type. It uses request code 333, and the
 * activity's result handler checks that code to show the screenshot bar again when a retake is
 * requested.
 */
package com.pelvalia.player.vision;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.pelvalia.ScreenshotActivity;
import com.pelvalia.screenshot.ScreenshotController;

class ScreenshotTask extends ScreenshotController {
  final VisionActivity activity;
  final String socialType;

  ScreenshotTask(VisionActivity activity, Context context, Location location, String socialType) {
    super(context, location);
    this.activity = activity;
    this.socialType = socialType;
  }

  @Override
  public void onSaved(Uri path, String filePath) {
    super.onSaved(path, filePath);
    Intent i = new Intent(activity.getBaseContext(), ScreenshotActivity.class);
    i.setData(path);
    i.putExtra("layer", activity.getCurrentLayer());
    i.putExtra("path", filePath);
    i.putExtra("social_type", socialType);
    activity.startActivityForResult(i, 333);
  }
}
