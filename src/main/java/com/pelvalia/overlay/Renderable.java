/*
 * Contract every overlay implements for the GL scene. It covers drawing with a caller-supplied
 * transform, alpha and brightness, answering touches and ray hit tests, and reporting flags about
 * redraws, looping and fullscreen use. In the overlays shown, reset only forces content to be
 * rendered again on the next draw, while release frees resources held outside GL, such as a video
 * player or a WebView.
 */
package com.pelvalia.overlay;

import android.view.MotionEvent;

import com.pelvalia.render.anim.ModelMatrix;

import javax.microedition.khronos.opengles.GL10;

public interface Renderable {
	
	/** Z order of the renderable. */
	int getZOrder();
	
	/** Draw the renderable in 3d space. */
	void draw(GL10 gl, ModelMatrix transformMatrix, float alpha,
			float brightness, boolean focused, int sizeIndex);

	/** Whether the renderable supports feedback using hit detection. */
	boolean isHitTestable();
	
	/** Whether the renderable needs to be redrawn. */
	boolean isDirty();
	
	/** Whether the renderable repeats its animation. */
	boolean isLooping();
	
	/** Whether the renderable takes up the full viewport. */
	boolean isFullscreen();
	
	/**
	 * React to a user generated event.
	 * 
	 * @param event Motion event.
	 * @param origin Origin of the touch ray in 3d space.
	 * @param direction Touch direction.
	 * @param viewport Frame of reference.
	 * @return Whether the event required response.
	 */
	boolean onTouch(MotionEvent event, float[] origin, float[] direction, int[] viewport);
	
	/** Calculate hit detection. */
	float rayIntersect(float[] startVector, float[] direction, ModelMatrix transformMatrix);

	/**
	 * Adjust the visibility of the renderable.
	 * 
	 * @param visible Viewport visibility.
	 */
	void setVisible(boolean visible);
	
	/**
	 * Reset renderable back to original state.
	 * After this has been called, the content will need
	 * to be rendered again.
	 */
	public void reset();
	
	/**
	 * After release, the renderable's associated resources are gone, so it is not meant to be
	 * drawn or touched again.
	 */
	void release();
}
