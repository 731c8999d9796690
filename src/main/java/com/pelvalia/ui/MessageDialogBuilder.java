/*
 * Fixes message and cancelability in the constructor; callers add buttons and create or show the
 * dialog through the inherited AlertDialog.Builder methods.
 */
package com.pelvalia.ui;

import android.app.AlertDialog;
import android.content.Context;

/**
 * An AlertDialog builder that starts with a message and whether the dialog can be cancelled.
 */
public class MessageDialogBuilder extends AlertDialog.Builder {

    public MessageDialogBuilder(Context context, int messageRes, boolean cancelable) {
        super(context);
        setMessage(messageRes);
        setCancelable(cancelable);
    }
}
