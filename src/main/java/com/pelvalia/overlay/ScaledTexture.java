/*
 * Draws an ImageRenderable bitmap after scaling the object transform by one factor on all three
 * axes.
 */
package com.pelvalia.overlay;

import android.graphics.Bitmap;

import com.pelvalia.render.anim.ModelMatrix;

import javax.microedition.khronos.opengles.GL10;

/**
 * Image renderable that is drawn with an extra uniform scale.
 *
 */
public class ScaledTexture extends ImageRenderable {
    /**
     * Factor fixed at construction and applied on every draw.
     */
    private float extraScale;

    public ScaledTexture(Bitmap image, float factor) {
        super(image);
        this.extraScale = factor;
    }

    @Override
    public void draw(GL10 gl, ModelMatrix objectTransform, float alpha, float brightness,
            boolean focused, int sizeIndex) {
        objectTransform.scaleBy(extraScale, extraScale, extraScale);
        super.draw(gl, objectTransform, alpha, brightness, focused, sizeIndex);
    }
}
