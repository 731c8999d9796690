/*
 * Runs as the body of the capture worker thread. It sets up that thread's message loop and starts
 * the screenshot chain, either by asking the renderer for a bitmap or by allocating a screen-sized
 * bitmap itself.
 */
package com.pelvalia.screenshot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.pelvalia.player.R;

class CaptureRunnable implements Runnable {

	final ScreenshotController owner;
	
	CaptureRunnable(ScreenshotController owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Gives this new thread its own looper, so the ProcessHandler built next handles its
		// messages on this thread.
		Looper.prepare();
		owner.workerHandler = new ProcessHandler(owner);
		if (owner.renderer != null) {
			// the renderer delivers the bitmap
			owner.workerHandler.sendEmptyMessage(ProcessHandler.REQUEST_LOWRES);
		} else {
			try {
				DisplayMetrics dm = owner.resources.getDisplayMetrics();
				// ARGB_8888 takes four bytes a pixel, so a 1080x1920 screen needs about 8.3 MB;
				// that allocation can fail with OutOfMemoryError.
				owner.bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
				owner.canvas = new Canvas(owner.bitmap);
			} catch (OutOfMemoryError e) {
				owner.uiHandler.showToast(R.string.error_out_of_memory, Toast.LENGTH_LONG);
				owner.cancel();
				return;
			}
			
			owner.uiHandler.sendEmptyMessage(UiHandler.CAPTURE_LOWRES);
		}
		
		// Blocks here, handling worker messages, until release quits this looper.
		Looper.loop();
	}
	
}
