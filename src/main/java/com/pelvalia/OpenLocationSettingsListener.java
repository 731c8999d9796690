/*
 * Dialog button listener that opens the system location source settings screen by its action
 * string, then dismisses the dialog.
 */
package com.pelvalia;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

final class OpenLocationSettingsListener implements DialogInterface.OnClickListener {
    final Context context;

    OpenLocationSettingsListener(Context context) {
        this.context = context;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.context.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
        dialog.dismiss();
    }
}
