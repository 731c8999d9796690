/*
 * Forwards a cancel of the audio error dialog to the AudioActivity that the load task holds.
 */
package com.pelvalia;

import android.content.DialogInterface;

/**
 * Cancelling the audio error dialog stops the player and closes AudioActivity.
 */
class AudioErrorCancelListener implements DialogInterface.OnCancelListener {

    final MediaLoadTask loadTask;

    AudioErrorCancelListener(MediaLoadTask loadTask) {
        this.loadTask = loadTask;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.loadTask.audioActivity.onCancel(dialog);
    }
}
