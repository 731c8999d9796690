/*
 * Dialog button listener that does nothing; the button's default dismissal still closes the
 * dialog.
 */
package com.pelvalia;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
    NoOpClickListener() {
    }

    public void onClick(DialogInterface dialog, int which) {
    }
}
