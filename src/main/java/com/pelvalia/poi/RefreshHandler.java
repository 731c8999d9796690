/*
 * Handler bound to the looper of the thread that built the manager; it turns what-0 messages into
 * fetchData calls with the message's parameter map, and drops them once requesting has stopped.
 */
package com.pelvalia.poi;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.util.Map;

@SuppressLint("HandlerLeak")
class RefreshHandler extends Handler {
	final PoiDataManager controller;

	RefreshHandler(PoiDataManager controller) {
		this.controller = controller;
	}

	public void handleMessage(Message msg) {
		if (!controller.isRequesting()) {
			return;
		}
		switch (msg.what) {
		case 0:
			controller.fetchData((Map)msg.obj);
			break;
		default:
			break;
		}

	}
}
