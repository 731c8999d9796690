/*
 * Process-wide singleton. attach and detach bracket the time an activity is resumed, and
 * showMessage posts a dialog to whichever activity is attached at that moment. Parsing a
 * response's message object is a separate static step.
 */
package com.pelvalia.data.message;

import android.app.Activity;
import android.app.AlertDialog;

import org.json.JSONObject;

/**
 * Shows the server's messages over the activity that is currently resumed.
 */
public class MessageBus {
    private static MessageBus instance = null;

    private Activity activity;

    /**
     * synchronized, so that concurrent first calls still create only one instance.
     */
    public static synchronized MessageBus getInstance() {
        if (instance == null) {
            instance = new MessageBus();
        }
        return instance;
    }

    /**
     * Reads a response's "message" object ({"title": ..., "text": ...}); null gives null.
     */
    public static Message parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        // A missing title or text becomes "" rather than null, since optString defaults to the
        // empty string.
        return new Message(json.optString("title"), json.optString("text"));
    }

    public void attach(Activity activity) {
        this.activity = activity;
    }

    public void detach() {
        this.activity = null;
    }

    /**
     * Shows the message in a dialog over the resumed activity, which its OK button finishes when
     * finishOnDone is set. Answers false when there is no message or no resumed activity.
     */
    public boolean showMessage(boolean finishOnDone, Message message) {
        // Reading the field once means a detach on another thread between the null check and the
        // post cannot make it null.
        Activity current = activity;
        if (message == null || current == null) {
            return false;
        }
        // runOnUiThread lets showMessage be called from any thread; ShowMessageRunnable builds the
        // dialog.
        current.runOnUiThread(new ShowMessageRunnable(current, message, finishOnDone));
        return true;
    }

    /** Builds and shows the dialog on the UI thread. */
    static class ShowMessageRunnable implements Runnable {
        final Activity activity;
        final Message message;
        final boolean finishOnDone;

        ShowMessageRunnable(Activity activity, Message message, boolean finishOnDone) {
            this.activity = activity;
            this.message = message;
            this.finishOnDone = finishOnDone;
        }

        public void run() {
            // The listener receives the activity only when finishOnDone is set, and null
            // otherwise.
            new AlertDialog.Builder(activity)
                    .setTitle(message.title)
                    .setMessage(message.text)
                    .setPositiveButton(android.R.string.ok,
                            new MessageDoneListener(finishOnDone ? activity : null))
                    .create()
                    .show();
        }
    }
}
