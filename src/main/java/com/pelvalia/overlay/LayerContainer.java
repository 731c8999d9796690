/*
 * Contract for a container that takes renderables keyed by z order and draws them in one pass.
 */
package com.pelvalia.overlay;

import javax.microedition.khronos.opengles.GL10;

public interface LayerContainer {
	void addLayer(int zOrder, Renderable renderable);

	void draw(GL10 gl, float alpha, float scope, int inScope);

	boolean isClickable();
}
