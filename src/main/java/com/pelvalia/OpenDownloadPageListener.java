/*
 * A dialog button handler that opens the market listing for the com.pelvalia package.
 */
package com.pelvalia;

import android.content.DialogInterface;

import com.pelvalia.util.IntentUtils;

/**
 * Opens the store page of the viewer app from the download prompt.
 */
class OpenDownloadPageListener implements DialogInterface.OnClickListener {

    final ActionHandlingActivity activity;

    OpenDownloadPageListener(ActionHandlingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is ignored, so any button this listener is set on opens the page.
        this.activity.startActivity(IntentUtils.createMarketIntent("com.pelvalia"));
    }
}
