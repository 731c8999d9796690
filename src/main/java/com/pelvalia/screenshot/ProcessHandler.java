/*
 * Runs on the capture worker thread and carries a screenshot from capture to a saved JPEG. Each
 * message code moves it one step. REQUEST_LOWRES asks the renderer for a bitmap, and
 * PROCESS_LOWRES has the view drawn into the shared canvas and signals the UI handler. SAVE queues
 * PROCESS, which rotates the image, writes it, adds GPS tags and hands the file to the media
 * scanner. Bitmap, canvas, orientation and the cancel flag all live on the shared controller.
 */
package com.pelvalia.screenshot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.pelvalia.player.R;
import com.pelvalia.util.ExifGpsWriter;
import com.pelvalia.util.MediaScanner;
import com.pelvalia.util.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class ProcessHandler extends Handler {
	
	final static int PROCESS = 30;
	
	final static int PROCESS_LOWRES = 21;
	
	final static int SAVE = 22;
	
	final static int REQUEST_LOWRES = 10;
	
	final ScreenshotController owner;

	ProcessHandler(ScreenshotController owner) {
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		// Once cancel has run, messages still in the queue do nothing.
		if (owner.cancelled) {
			return;
		}
		
		if (msg.what == REQUEST_LOWRES) {
			// The controller is passed as the bitmap listener, and its onBitmapCaptured continues
			// the chain.
			owner.renderer.requestScreenshot(owner, 2);
		} else if (msg.what == PROCESS_LOWRES) {
			if (owner.view != null) {
				// The draw runs on the view's thread into the controller's canvas; CAPTURE is sent
				// without waiting for it.
				owner.view.post(new DrawRunnable(this));
			}
			owner.uiHandler.sendEmptyMessage(UiHandler.CAPTURE);
		} else if (msg.what == SAVE) {
			sendEmptyMessage(PROCESS);
		} else if (msg.what == PROCESS) {
			owner.uiHandler.sendEmptyMessage(UiHandler.SHOW_PROGRESS);
			
			Bitmap bitmap = owner.bitmap;
			try {
				switch (owner.orientation) {
				case 1:
					// Orientations 1 and 3 swap width and height. For an 800x480 source the target
					// is 480x800 and xy is (800-480)/2 = 160, the shift applied after turning
					// about the source centre.
					bitmap = Bitmap.createBitmap(owner.bitmap.getHeight(), owner.bitmap.getWidth(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					int xy = (owner.bitmap.getWidth() - owner.bitmap.getHeight()) / 2;
					canvas.rotate(90, owner.bitmap.getWidth() / 2, owner.bitmap.getHeight() / 2);
					canvas.drawBitmap(owner.bitmap, xy, xy, new Paint());
					// After the copy is drawn, the source is recycled; from here bitmap holds the
					// rotated copy.
					owner.bitmap.recycle();
					break;
				case 2:
					bitmap = Bitmap.createBitmap(owner.bitmap.getWidth(), owner.bitmap.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas rotate = new Canvas(bitmap);
					// Orientation 2 keeps the size and turns the image half a turn about its
					// centre.
					rotate.rotate(180, owner.bitmap.getWidth() / 2, owner.bitmap.getHeight() / 2);
					rotate.drawBitmap(owner.bitmap, 0, 0, new Paint());
					owner.bitmap.recycle();
					break;
				case 3:
					bitmap = Bitmap.createBitmap(owner.bitmap.getHeight(), owner.bitmap.getWidth(), Bitmap.Config.ARGB_8888);
					Canvas rotate2 = new Canvas(bitmap);
					int xy2 = (owner.bitmap.getWidth() - owner.bitmap.getHeight()) / 2;
					rotate2.rotate(-90, owner.bitmap.getWidth() / 2, owner.bitmap.getHeight() / 2);
					// Uses the case 1 shift negated, because the turn goes the other way.
					rotate2.drawBitmap(owner.bitmap, -xy2, -xy2, new Paint());
					owner.bitmap.recycle();
					break;
				default:
					break;
				}
			} catch (OutOfMemoryError e) {
				owner.uiHandler.showToast(R.string.screenshot_out_of_memory, Toast.LENGTH_LONG);
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
				owner.cancel();
				return;
			}
	
			// The name is the current time from year down to second, followed by .jpeg.
			String fileName = DateFormat.format("yyyyMMddkkmmss", System.currentTimeMillis()).toString() + ".jpeg";
			String absolutePath = new String(Environment.getExternalStorageDirectory() + "/layar/" + fileName);
			File file = new File(absolutePath);
			// Creates the folder if it is missing; an exception there is reported as a missing SD
			// card.
			if (!file.getParentFile().exists()) {
				try {
					file.getParentFile().mkdirs();
				} catch (Exception e) {
					owner.uiHandler.showToast(R.string.screenshot_no_sdcard, Toast.LENGTH_LONG);
					owner.cancel();
					return;
				}
			}
			
			FileOutputStream stream = null;
			try {
				stream = new FileOutputStream(file);
				// JPEG at quality 90; if compress returns false, it counts as a write failure.
				if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)) {
					owner.uiHandler.showToast(R.string.screenshot_no_sdcard, Toast.LENGTH_LONG);
					owner.cancel();
					return;
				}
			} catch (IOException e) {
				Log.e(ScreenshotController.TAG, "Could not write screenshot to file", e);
				owner.uiHandler.showToast(R.string.screenshot_no_sdcard, Toast.LENGTH_LONG);
				owner.cancel();
				return;
			} finally {
				// Runs on every path, so the stream is closed and the bitmap that was written is
				// recycled even after a failure.
				StreamUtils.closeQuietly(stream);
				bitmap.recycle();
			}
			
			ExifGpsWriter.writeLocation(absolutePath, owner.location);
			// Kept only for its constructor. The controller is passed as its completion listener,
			// and onScanCompleted posts SAVE to the UI handler, which releases everything.
			@SuppressWarnings("unused")
			MediaScanner scanner = new MediaScanner(owner.context, absolutePath, "image/jpeg", owner);
			
			if (owner.bitmap != null && !owner.bitmap.isRecycled()) {
				owner.bitmap.recycle();
				owner.bitmap = null;
			}
			
			owner.canvas = null;
		}
	}
	
	
}
