/*
 * Adds nothing to ProgressDialog; StatusDialogBuilder creates it indeterminate, with its message
 * set.
 */
package com.pelvalia.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A progress dialog that shows the status of a running job; its message can change while it shows.
 */
public class StatusDialog extends ProgressDialog {

    public StatusDialog(Context context) {
        super(context);
    }
}
