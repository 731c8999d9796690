/*
 * Dialog button listener that opens the system wireless settings screen by its action string, then
 * dismisses the dialog.
 */
package com.pelvalia;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

final class OpenWirelessSettingsListener implements DialogInterface.OnClickListener {
    final Context context;

    OpenWirelessSettingsListener(Context context) {
        this.context = context;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.context.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
        dialog.dismiss();
    }
}
