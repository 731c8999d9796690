/*
 * Holds the settings until show(), which creates a new StatusDialog on each call, so two calls
 * show two dialogs.
 */
package com.pelvalia.ui;

import android.content.Context;

/**
 * Builds a StatusDialog that starts with a message and whether it can be cancelled, and shows it.
 */
public class StatusDialogBuilder {

    private final Context context;
    private final int messageRes;
    private final boolean cancelable;

    public StatusDialogBuilder(Context context, int messageRes, boolean cancelable) {
        this.context = context;
        this.messageRes = messageRes;
        this.cancelable = cancelable;
    }

    public StatusDialog show() {
        StatusDialog dialog = new StatusDialog(context);
        // Indeterminate, so a spinner shows instead of a percentage; the message resource is
        // resolved with the stored context.
        dialog.setMessage(context.getString(messageRes));
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }
}
