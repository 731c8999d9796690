/*
 * Dialog button listener that closes the activity's tracked dialog through dismissDialog, which
 * also clears the reference, rather than only the clicked dialog.
 */
package com.pelvalia;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
    final ActionHandlingActivity activity;

    DismissDialogListener(ActionHandlingActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.dismissDialog();
    }
}
