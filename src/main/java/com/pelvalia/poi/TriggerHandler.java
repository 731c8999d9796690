/*
 * Handler that re-runs ActionTrigger's location check with its stored last location whenever any
 * message arrives.
 */
package com.pelvalia.poi;

import android.os.Handler;
import android.os.Message;

class TriggerHandler extends Handler {
	final ActionTrigger trigger;

	TriggerHandler(ActionTrigger trigger) {
		this.trigger = trigger;
	}

	public void handleMessage(Message msg) {
		trigger.onLocationChanged(trigger.lastLocation);
	}
}
