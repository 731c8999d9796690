/*
 * Dialog dismiss callback that unpauses its ActionTrigger, which then schedules a delayed re-check
 * of the last location.
 */
package com.pelvalia.poi;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnDismissListener {
	final ActionTrigger trigger;

	DismissListener(ActionTrigger trigger) {
		this.trigger = trigger;
	}

	public void onDismiss(DialogInterface dialog) {
		trigger.setPaused(false);
	}
}
