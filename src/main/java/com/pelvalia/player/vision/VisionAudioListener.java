/*
 * Passes each received intent to the activity's audio view to play; the activity returns this
 * handler as its audio player.
 */
package com.pelvalia.player.vision;

import android.content.Intent;

import com.pelvalia.data.IntentHandler;

class VisionAudioListener implements IntentHandler {
  final VisionActivity activity;

  VisionAudioListener(VisionActivity activity) {
    this.activity = activity;
  }

  public void handleIntent(Intent intent) {
    activity.audioView.play(intent, activity);
  }
}
