/*
 * Dialog button listener that only closes the dialog it is attached to.
 */
package com.pelvalia;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    DismissClickListener() {
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
