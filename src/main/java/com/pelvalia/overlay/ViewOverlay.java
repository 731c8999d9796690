/*
 * The constructor allocates a power-of-two bitmap and posts the view's layout, so view stays null,
 * and touches are ignored, until that task has run. draw posts a DrawCacheTask at most every 100
 * ms, and only while no copy is waiting to be uploaded. The GL thread clears dirty in bindTexture
 * as it uploads the bitmap. Subclasses supply the view through createView.
 */
package com.pelvalia.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.pelvalia.data.POI;
import com.pelvalia.render.anim.ModelMatrix;
import com.pelvalia.util.GlMatrixUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * Shows an Android view as a textured quad: the view is built and laid out on the handler's
 * thread, its drawing cache is copied into a bitmap again and again while the overlay is drawn,
 * and the bitmap is uploaded to the texture whenever it changed. Touches on the quad go to the
 * view at the matching point.
 */
public abstract class ViewOverlay extends AbstractSprite {

	/** Time between two copies of the view's drawing cache, in milliseconds. */
	private static final long REFRESH_INTERVAL = 100;

	final Handler handler;

	/** The view, set on the handler's thread once it is laid out. */
	volatile View view;

	/** Draws into the texture bitmap. */
	Canvas canvas;

	Paint paint = new Paint();

	/** Whether the bitmap changed since it was last uploaded. */
	volatile boolean dirty;

	final int width;

	final int height;

	/** The texture picture, a power of two in each direction, the view in its top left corner. */
	private Bitmap bitmap;

	private DrawCacheTask drawCacheTask = new DrawCacheTask(this);

	private long lastRefresh;

	public ViewOverlay(Context context, Handler handler, POI poi, int width, int height) {
		super((float) width / height);
		this.handler = handler;
		this.width = width;
		this.height = height;
		bitmap = Bitmap.createBitmap(nextTextureSize(width), nextTextureSize(height), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		// The quad shows only the part of the texture the view covers; with a 512 by 256 bitmap, a
		// 300 by 200 view gives 300/512 by 200/256.
		setSize((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		handler.post(new ViewLayoutTask(this, context, poi));
	}

	/**
	 * Builds the view of the overlay. Runs on the handler's thread.
	 */
	protected abstract View createView(Context context, POI poi);

	@Override
	public void draw(GL10 gl, ModelMatrix transformMatrix, float alpha, float brightness, boolean focused, int sizeIndex) {
		long now = SystemClock.uptimeMillis();
		// Posts nothing while a copy is waiting for upload or before the view exists; at 60 frames
		// a second, about one frame in six posts a copy.
		if (view != null && !dirty && now - lastRefresh >= REFRESH_INTERVAL) {
			// The interval counts from posting, not from when the copy is done.
			lastRefresh = now;
			handler.post(drawCacheTask);
		}
		super.draw(gl, transformMatrix, alpha, brightness, focused, sizeIndex);
	}

	@Override
	protected void drawContent(GL10 gl) {
		// Creates the texture from the whole power-of-two bitmap; later changes go through
		// texSubImage2D in bindTexture, which keeps the same size. Clamping to the edge keeps the
		// opposite edges from wrapping into each other.
		int[] tex = new int[1];
		gl.glGenTextures(1, tex, 0);
		textureId = tex[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
	}

	@Override
	protected void bindTexture(GL10 gl) {
		super.bindTexture(gl);
		if (dirty) {
			// Cleared before the upload, so if a copy sets dirty again during the upload, it is
			// uploaded on the next bind.
			dirty = false;
			// Offset 0, 0 matches the view's place in the top left corner of the bitmap.
			GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bitmap);
		}
	}

	/**
	 * Hands a touch on the quad to the view. direction is the model-view matrix of the quad and
	 * startVector its projection, as PoiRenderer and QrCodeManager pass them.
	 */
	@Override
	public boolean onTouch(MotionEvent event, float[] startVector, float[] direction, int[] viewport) {
		if (view == null) {
			return false;
		}
		float[] near = new float[3];
		float[] far = new float[3];
		// Android y grows downward from the top, while GL window y grows upward, so y is flipped
		// against the viewport height.
		float winY = viewport[3] - event.getY();
		// Unprojecting the touch at depths 0 and 1 gives the ray's near and far points in the
		// quad's space. A result of 0 means the unprojection failed, and equal z values mean the
		// ray runs parallel to the quad.
		if (GlMatrixUtils.unproject(event.getX(), winY, 0f, direction, 0, startVector, 0, viewport, 0, near, 0) == 0
				|| GlMatrixUtils.unproject(event.getX(), winY, 1f, direction, 0, startVector, 0, viewport, 0, far, 0) == 0
				|| near[2] == far[2]) {
			return false;
		}
		// The quad lies in the plane z = 0, from -0.5 to 0.5 in x and y; view y grows downward.
		float t = near[2] / (near[2] - far[2]);
		float x = near[0] + t * (far[0] - near[0]);
		float y = near[1] + t * (far[1] - near[1]);
		if (x < -0.5f || x > 0.5f || y < -0.5f || y > 0.5f) {
			return false;
		}
		// The copy carries the view's own coordinates, leaving the caller's event unchanged, and
		// is recycled after dispatch.
		MotionEvent local = MotionEvent.obtain(event);
		// Maps -0.5 to 0.5 onto 0 to width, flipping y; x 0, y 0.25 on a 300 by 200 view gives
		// (150, 50).
		local.setLocation((x + 0.5f) * width, (0.5f - y) * height);
		view.dispatchTouchEvent(local);
		local.recycle();
		// Returns true for any hit on the quad, whatever the view did with the event.
		return true;
	}
}
