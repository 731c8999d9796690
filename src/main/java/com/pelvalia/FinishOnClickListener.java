/*
 * Closes the share screen held by the given ShareTask when the result dialog's button is pressed.
 */
package com.pelvalia;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener {
	
	final ShareTask task;
	
	FinishOnClickListener (ShareTask task) {
		this.task = task;
	}
	
    public void onClick(DialogInterface dialog, int which) {
        task.activity.finish();
    }
}
