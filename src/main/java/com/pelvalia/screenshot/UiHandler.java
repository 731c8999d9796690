/*
 * Runs on the main looper and turns codes sent from the worker thread or the controller into
 * controller calls. These finish capture and processing, show or hide progress, report a save and
 * show a toast. Its codes are matched only here, so equal values in ProcessHandler do not collide.
 */
package com.pelvalia.screenshot;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class UiHandler extends Handler {

	final static int HIDE_PROGRESS = 40;
	
	final static int CAPTURE_LOWRES = 31;
	
	final static int CAPTURE = 32;
	
	final static int SHOW_PROGRESS = 21;
	
	final static int SAVE = 22;
	
	final static int SHOW_TOAST = 10;
	
	final ScreenshotController owner;
	
	public UiHandler(ScreenshotController owner) {
		super(Looper.getMainLooper());
		this.owner = owner;
	}
	
	/**
	 * Text resource and duration travel in arg1 and arg2, so any thread can call this.
	 */
	public void showToast(int textRes, int duration) {
		sendMessage(obtainMessage(SHOW_TOAST, textRes, duration));
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		if (msg.what == CAPTURE_LOWRES) {
			owner.finishCapture();
		} else if (msg.what == CAPTURE) {
			owner.finishProcessing();
		} else if (msg.what == SHOW_PROGRESS) {
			owner.showProgress();
		} else if (msg.what == SAVE) {
			// obj holds the SaveRequest that onScanCompleted built.
			final SaveRequest data = (SaveRequest) msg.obj;
			owner.onSaved(data.getUri(), data.getPath());
		} else if (msg.what == HIDE_PROGRESS) {
			owner.hideProgress();
		} else if (msg.what == SHOW_TOAST) {
			owner.toast.setText(msg.arg1);
			owner.toast.setDuration(msg.arg2);
			owner.toast.show();
		}
	}
	
}
