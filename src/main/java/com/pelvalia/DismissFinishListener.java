/*
 * Dialog button handler that dismisses the dialog and then finishes the web activity, so clicking
 * it leaves the screen.
 */
package com.pelvalia;

import android.content.DialogInterface;

class DismissFinishListener implements DialogInterface.OnClickListener {

    final WebActivity webActivity;

    DismissFinishListener(WebActivity webActivity) {
        this.webActivity = webActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        this.webActivity.finish();
    }
}
