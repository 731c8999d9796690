/*
 * Runnable for the no-connection case. When the activity stays open, the user gets a dialog with a
 * settings shortcut. When finishOnDone is set, only a toast appears, because the activity finishes
 * right after.
 */
package com.pelvalia;

import android.app.Activity;
import android.widget.Toast;

import com.pelvalia.player.R;

final class NoConnectionRunnable implements Runnable {
    final boolean finishOnDone;
    final Activity activity;

    NoConnectionRunnable(boolean finishOnDone, Activity activity) {
        this.finishOnDone = finishOnDone;
        this.activity = activity;
    }

    public void run() {
        if (!finishOnDone) {
            ErrorDialogs.showNoConnectionDialog(this.activity);
        } else {
            Toast.makeText(activity.getApplicationContext(), R.string.error_no_active_connection, Toast.LENGTH_SHORT).show();
        }

        if (finishOnDone) {
            this.activity.finish();
        }
    }
}
