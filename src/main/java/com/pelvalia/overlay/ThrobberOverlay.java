/*
 * A loading indicator drawn as a background image with a smaller loader image spun on top of it.
 * Both images and the spin start time are static, so all instances show the same angle at the same
 * moment. The first constructor decodes the resources and later ones reuse them. After the GL
 * context changes, resetShared, or reset on any instance, must run so that both images are
 * uploaded again. Ray hits are measured against the background quad.
 */
package com.pelvalia.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;

import com.pelvalia.player.R;
import com.pelvalia.render.anim.ModelMatrix;

import javax.microedition.khronos.opengles.GL10;

/**
 * Spinning indicator for loading content. All throbbers share one pair of textures, so releasing
 * one frees nothing.
 */
public class ThrobberOverlay implements Renderable {
	
	/** Background texture. */
	private static ImageRenderable backgroundTexture;
	
	/** Spinning loader texture. */
	private static ImageRenderable loaderTexture;
	
	/** Time the spin counts its turns from. */
	private static long spinStart;
	
	/** Default constructor. */
	public ThrobberOverlay(Context context) {
		// The static images are only set here and never cleared, so only the first instance
		// decodes them.
		if (backgroundTexture != null) {
			return;
		}
		
		Bitmap background = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.video_bg);
		backgroundTexture = new ImageRenderable(background);
		
		Bitmap loader = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.video_loader);
		loaderTexture = new ImageRenderable(loader);
	}
	
	/** Makes the next draw upload the shared textures again, as a new GL context needs. */
	public static void resetShared() {
		// Both images are set together in the constructor, so checking one covers both.
		if (backgroundTexture != null) {
			backgroundTexture.reset();
			loaderTexture.reset();
		}
	}
	
	/** Starts the spin again from its first angle. */
	public static void restartSpin() {
		// Uses System.currentTimeMillis, the same clock as draw; until this is called, spinStart
		// is 0.
		spinStart = System.currentTimeMillis();
	}
	
	/** Z order of the indicator. */
	@Override
	public int getZOrder() {
		return 1;
	}
	
	@Override
	public float rayIntersect(float[] startVector, float[] direction, ModelMatrix transformMatrix) {
		// Delegates to the background image, which covers the whole quad.
		return backgroundTexture.rayIntersect(startVector, direction, transformMatrix);
	}

	@Override
	public boolean isHitTestable() {
		return false;
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean onTouch(MotionEvent event, float[] startVector, float[] direction, int[] viewport) {
		return false;
	}

	@Override
	public void draw(GL10 gl, ModelMatrix transformMatrix, float alpha, float brightness, boolean focused, int sizeIndex) {
		// The background is drawn with the matrix as given, before the matrix is changed for the
		// loader.
		backgroundTexture.draw(gl, transformMatrix, alpha, brightness, focused, sizeIndex);
		
		// render rotated loader
		float offset = 360f * ((System.currentTimeMillis() - spinStart) % 2000) / 2000f;
		
		// One turn takes 2000 ms: 2500 ms after restartSpin, 500 % 2000 = 500 gives 90 degrees,
		// which is applied negated. The loader is drawn at a quarter size and lifted slightly in z
		// above the background.
		transformMatrix.scaleBy(0.25f, 0.25f, 0.25f);
		transformMatrix.rotate(-offset, 0, 0, 1);
		transformMatrix.translate(0, 0, 0.0005f);
		
		loaderTexture.draw(
				gl, 
				transformMatrix,
				alpha, 
				brightness, 
				focused, 
				sizeIndex);
	}
	
	@Override
	public boolean isLooping() {
		return false;
	}

	@Override
	public boolean isFullscreen() {
		return false;
	}

	@Override
	public void setVisible(boolean visible) {
		// ignore
	}

	@Override
	public void reset() {
		// Resets the shared images, and with them every throbber's.
		resetShared();
	}
	
	@Override
	public void release() {
	}
}
