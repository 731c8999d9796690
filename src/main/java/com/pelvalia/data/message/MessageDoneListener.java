/*
 * Ends the activity handed to its constructor when the message dialog is clicked; with a null
 * activity a click does nothing here.
 */
package com.pelvalia.data.message;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * OK button of a message dialog: finishes the activity it was given, if any.
 */
class MessageDoneListener implements DialogInterface.OnClickListener {
    final Activity activityToFinish;

    MessageDoneListener(Activity activityToFinish) {
        this.activityToFinish = activityToFinish;
    }

    /**
     * The button in which is ignored, so any button of the dialog finishes the activity.
     */
    public void onClick(DialogInterface dialog, int which) {
        if (activityToFinish != null) {
            activityToFinish.finish();
        }
    }
}
