/*
 * Positive-button handler for the audio error dialog, which only cancels the dialog.
 */
package com.pelvalia;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener {

    final MediaLoadTask loadTask;

    DialogCancelListener(MediaLoadTask loadTask) {
        this.loadTask = loadTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancelling, unlike dismissing, runs the dialog's cancel listener, so the OK button and
        // the back key end the same way.
        dialog.cancel();
    }

}
