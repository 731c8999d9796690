/*
 * Hides the activity's audio view and pauses its playback; it is posted when the last tracked
 * target is lost.
 */
package com.pelvalia.player.vision;

import android.view.View;

class AudioHideRunnable implements Runnable {
  final VisionActivity activity;

  AudioHideRunnable(VisionActivity activity) {
    this.activity = activity;
  }

  public void run() {
    activity.audioView.setVisibility(View.INVISIBLE);
    activity.audioView.pause();
  }
}
