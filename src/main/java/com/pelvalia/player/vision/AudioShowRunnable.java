/*
 * Makes the activity's audio view visible and starts playback; it is posted when a target is
 * tracked while audio is loaded.
 */
package com.pelvalia.player.vision;

import android.view.View;

class AudioShowRunnable implements Runnable {
  final VisionActivity activity;

  AudioShowRunnable(VisionActivity activity) {
    this.activity = activity;
  }

  public void run() {
    activity.audioView.setVisibility(View.VISIBLE);
    activity.audioView.start();
  }
}
