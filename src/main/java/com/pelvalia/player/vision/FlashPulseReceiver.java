/*
 * Shows the host activity's flash view and hides it again straight away on each broadcast, so the
 * view always ends up gone after the receiver runs.
 */
package com.pelvalia.player.vision;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

class FlashPulseReceiver extends BroadcastReceiver {
	
	final VisionActivity host;
	
	FlashPulseReceiver(VisionActivity host) {
		this.host = host;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		host.flashView.setVisibility(View.VISIBLE);
		host.flashView.setVisibility(View.GONE);
	}
}
