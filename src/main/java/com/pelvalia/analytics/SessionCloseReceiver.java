/*
 * Closes the current analytics session with layer type "1" and uploads it when the scheduled
 * close-session alarm broadcast arrives.
 */
package com.pelvalia.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SessionCloseReceiver extends BroadcastReceiver {
  public static final String TAG = SessionCloseReceiver.class.getSimpleName();

  @Override
  public void onReceive(Context context, Intent intent) {
    AnalyticsHelper.closeSession("1", true, context);
  }

}
