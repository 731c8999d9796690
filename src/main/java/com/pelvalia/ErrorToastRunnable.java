/*
 * Runnable posted to the UI thread that shows a short toast for a string resource. When
 * finishOnDone is set, it then finishes the activity.
 */
package com.pelvalia;

import android.app.Activity;
import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final Activity activity;
    final int messageId;
    final boolean finishOnDone;

    ErrorToastRunnable(Activity activity, int messageId, boolean finishOnDone) {
        this.activity = activity;
        this.messageId = messageId;
        this.finishOnDone = finishOnDone;
    }

    public void run() {
        Toast.makeText(activity.getApplicationContext(), this.messageId, Toast.LENGTH_SHORT).show();

        if (this.finishOnDone) {
            this.activity.finish();
        }
    }
}
