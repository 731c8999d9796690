/*
 * Opens an analytics session on every resume and schedules its close on every pause, attaching to
 * the message bus over the same foreground window; subclasses can override shouldTrackSession to
 * skip opening.
 */
package com.pelvalia.analytics;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.pelvalia.data.message.MessageBus;
import com.pelvalia.player.Platform;
import com.pelvalia.player.PlayerConfig;

/**
 * Wrapper Activity that tracks sessions.
 *
 */
public class AnalyticsActivity extends FragmentActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Hardware volume keys adjust the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (shouldTrackSession()) {
      // openSession also cancels any pending close alarm, so resuming within two minutes of a
      // pause keeps the same session.
      AnalyticsHelper.openSession(getApplicationContext(), getLayerType(), "1");
    }

    MessageBus.getInstance().attach(this);
  }

  private String getLayerType() {
    // Only the LAYAR platform maps to "1"; every other platform gives "0".
    if (PlayerConfig.getInstance().getPlatform() == Platform.LAYAR) {
      return "1";
    } else {
      return "0";
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    // The close alarm fires two minutes later unless a resume cancels it first.
    AnalyticsHelper.scheduleSessionClose(this);

    MessageBus.getInstance().detach();
  }

  /**
   * @return whether this activity should be tracking a new session
   */
  protected boolean shouldTrackSession() {
    return true;
  }

}
