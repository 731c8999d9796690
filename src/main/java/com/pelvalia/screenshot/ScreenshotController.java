package com.pelvalia.screenshot;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.pelvalia.player.R;
import com.pelvalia.tracking.BitmapListener;
import com.pelvalia.tracking.TargetRenderer;
import com.pelvalia.ui.StatusDialog;
import com.pelvalia.ui.StatusDialogBuilder;
import com.pelvalia.util.OrientationTracker;
import com.pelvalia.util.ScanCompletionListener;

/**
 * ScreenshotController takes a screenshot
 * <ul>
 * <li>take a screenshot</li>
 * <li>provide GPS exif data</li>
 * <li>saves file to SD card</li>
 * </ul>
 */
public class ScreenshotController implements BitmapListener, ScanCompletionListener {
	
	static final String TAG = ScreenshotController.class.getSimpleName();
	
	/**
	 * screenshot bitmap
	 */
	Bitmap bitmap;
	
	/**
	 * canvas for drawing the screenshot
	 */
	Canvas canvas;

	/**
	 * rotation of the screenshot
	 */
	int orientation;
	
	/**
	 * renderer to be used for taking screenshots while tracking
	 */
	TargetRenderer renderer;
	
	/**
     * for drawing content
     */
	View view;

	/**
	 * show status and error messages to the user
	 */
	final Toast toast;

	final Context context;

	final Resources resources;

	final Location location;

	/**
	 * handler used for long running screenshot capture processes
	 */
	ProcessHandler workerHandler;
	
	final UiHandler uiHandler;
	
	private StatusDialog progressDialog;
	
	boolean cancelled = false;

	public ScreenshotController(Context context, Location location) {
		this.context = context;
		this.resources = context.getResources();
		uiHandler = new UiHandler(this);
		toast = Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_SHORT);
		this.location = location;
	}

	public ScreenshotController setRenderer(TargetRenderer renderer) {
		this.renderer = renderer;
		return this;
	}

	/**
	 * Shows the dialog and starts the capture thread. That thread creates workerHandler and runs
	 * its message loop.
	 */
	public void start() {
		cancelled = false;
		orientation = OrientationTracker.getInstance(context).getOrientation();
		
		progressDialog = new StatusDialogBuilder(context, R.string.screenshot_hold_steady, true).show();
		new Thread(new CaptureRunnable(this)).start();
	}
	
	/**
	 * This is also called from the worker thread, so hiding the progress is posted to the main
	 * thread.
	 */
	public void cancel() {
		release();
		uiHandler.sendEmptyMessage(UiHandler.HIDE_PROGRESS);
	}

	/**
	 * Called when capturing has finished; empty by default.
	 */
	public void onCaptureFinished() {
	}

	/**
	 * Called when processing has finished; empty by default.
	 */
	public void onProcessingFinished() {
	}
	
	public void showProgress() {
		progressDialog.setMessage(resources.getString(R.string.screenshot_processsing));
	}
	
	/**
	 * The end of the pipeline. The worker looper is quit and the bitmap is freed.
	 */
	public void onSaved(Uri mediaUri, String filename) {
		release();
	}
	
	public void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Forwards the scan result to the main thread, which then calls onSaved.
	 */
	public void onScanCompleted(String path, Uri uri) {
		uiHandler.sendMessage(uiHandler.obtainMessage(UiHandler.SAVE, new SaveRequest(path, uri)));
	}

	/**
	 * With a view to draw, the main thread first finishes capture. Without one, the bitmap goes
	 * straight to processing.
	 */
	public void onBitmapCaptured(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.canvas = new Canvas(bitmap);
		if (view != null) {
			uiHandler.sendEmptyMessage(UiHandler.CAPTURE_LOWRES);
		} else {
			workerHandler.sendEmptyMessage(ProcessHandler.PROCESS);
		}
	}

	/**
	 * Main thread
	 */
	final void finishCapture() {
		onCaptureFinished();
		workerHandler.sendEmptyMessage(ProcessHandler.PROCESS_LOWRES);
	}
	
	/**
	 * Main thread
	 */
	final void finishProcessing() {
		onProcessingFinished();
		workerHandler.sendEmptyMessage(ProcessHandler.SAVE);
	}

	private void release() {
		// cancelled is set first, so ProcessHandler drops any messages still queued.
		cancelled = true;
		if (workerHandler != null) {
			// Quitting the looper ends CaptureRunnable's loop and its thread.
			workerHandler.getLooper().quit();
			workerHandler = null;
		}
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
		canvas = null;
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
}
