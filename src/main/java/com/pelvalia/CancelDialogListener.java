package com.pelvalia;

import android.content.DialogInterface;

/**
 * Dismisses the dialog whose button was clicked.
 */
final class CancelDialogListener implements DialogInterface.OnClickListener {
    CancelDialogListener() {
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
