/*
 * Combines a throbber and a static loading image into one sprite. The image comes from a layout
 * rendered to a bitmap once, in the constructor, and wrapped in an ImageRenderable. draw skips the
 * base quad and draws both children with their own transforms. Two ModelMatrix fields are reused
 * for this, so no matrices are allocated per frame.
 */
package com.pelvalia.overlay;

import android.content.Context;

import com.pelvalia.player.R;
import com.pelvalia.render.anim.ModelMatrix;
import com.pelvalia.util.ViewRenderer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Displays a 2D 'loading' sprite on top of a scene.
 *
 */
public class LoadingOverlay extends AbstractSprite {
    private final Renderable loadingSprite;
    private final Renderable throbber;
    /**
     * Scratch matrices owned by this instance and overwritten at the start of every draw.
     */
    private ModelMatrix throbberTransform = new ModelMatrix();
    private ModelMatrix spriteTransform = new ModelMatrix();

    public LoadingOverlay(Context context, ThrobberOverlay throbber) {
        super(1f);
        
        // The layout is rendered once, to a 256x256 bitmap.
        loadingSprite = new ImageRenderable(ViewRenderer.renderLayoutToBitmap(context, R.layout.layar_view_vision_loading, 256, 256));
        // The throbber is drawn on every call, but reset below does not pass to it; only the
        // loading image is reset.
        this.throbber = throbber;
    }

    public boolean isLooping() {
        return false;
    }

    @Override
    protected void drawContent(GL10 gl) {
        // do nothing
    }
    
    /**
     * The throbber is drawn first, so the sprite lands on top of it. Both scale copies of
     * modelTransform, leaving the caller's matrix untouched. The throbber is stretched 6x in x and
     * y only, while the sprite is scaled 3x on all axes.
     */
    @Override
    public void draw(GL10 gl, ModelMatrix modelTransform, float alpha,
                              float brightness, boolean focused, int sizeIndex) {
        throbberTransform.copyFrom(modelTransform);
        throbberTransform.scaleBy(6.0f, 6.0f, 1.0f);

        spriteTransform.copyFrom(modelTransform);
        spriteTransform.scaleBy(3.0f, 3.0f, 3.0f);

        throbber.draw(gl, throbberTransform, alpha, brightness, focused, sizeIndex);
        loadingSprite.draw(gl, spriteTransform, alpha, brightness, focused, sizeIndex);
    }

    @Override
    public boolean isFullscreen() {
        return false;
    }

    @Override
    public void reset() {
        super.reset();
        // The loading image must render its content again on the next draw, the same as this
        // sprite.
        loadingSprite.reset();
    }
}
