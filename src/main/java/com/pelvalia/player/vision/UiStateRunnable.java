/*
 * Applies one scan state to the activity's views and is run on the UI thread by `setUiState`. The
 * five scan views are hidden first, so views from an earlier state don't stay visible. The switch
 * then shows the views for the new state. `scanStatusText` and `statusView` are not part of that
 * reset and change only in the cases that name them.
 */
package com.pelvalia.player.vision;

import android.view.View;

import com.pelvalia.player.PlayerConfig;
import com.pelvalia.player.Platform;

class UiStateRunnable implements Runnable {
  final ScanState state;
  final VisionActivity activity;

  UiStateRunnable(VisionActivity activity, ScanState state) {
    this.activity = activity;
    this.state = state;
  }

  public void run() {
    activity.bracketsView.setVisibility(View.GONE);
    activity.scanTipView.setVisibility(View.GONE);
    activity.scanInProgressView.setVisibility(View.GONE);
    activity.scanNoResultsView.setVisibility(View.GONE);
    activity.watermarkView.setVisibility(View.GONE);

    switch (state) {
    case TAP_TO_SCAN:
      activity.bracketsView.setVisibility(View.VISIBLE);
      break;
    case SCANNING:
      activity.scanInProgressView.setVisibility(View.VISIBLE);
      activity.scanStatusText.setVisibility(View.VISIBLE);
      break;
    case POINT_TIP:
      activity.scanTipView.setVisibility(View.VISIBLE);
      break;
    case NOTHING_FOUND:
      activity.scanNoResultsView.setVisibility(View.VISIBLE);
      break;
    // `GETTING_CONTENT` reuses the in-progress view and also hides the status view.
    case GETTING_CONTENT:
      activity.scanInProgressView.setVisibility(View.VISIBLE);
      activity.statusView.setVisibility(View.GONE);
      break;
    case NONE:
      // In the NONE state the watermark is shown on every platform except LAYAR.
      if (PlayerConfig.getInstance().getPlatform() != Platform.LAYAR) {
        activity.watermarkView.setVisibility(View.VISIBLE);
      }
      activity.statusView.setVisibility(View.GONE);
      break;
    }

  }
}
