package com.pelvalia.player.vision.core;

import com.pelvalia.overlay.ContentManager;
import com.pelvalia.overlay.Renderable;
import com.pelvalia.render.PoiRenderer;

/**
 * Renderer for showing the no content icon in case something went wrong.
 */
public class NoContentPOIRenderer extends PoiRenderer {

    Renderable content;

    public NoContentPOIRenderer(ContentManager manager) {
        super(new NoContentPOI(), manager);
        content = manager.getNoContentRenderable();
    }

    public void addLayer(int layerId, Renderable renderable) {
        // No-op, this renderer only draws its own fixed content.
    }

    @Override
    public void prepareModel() {
        content.reset();
    }

    @Override
    protected Renderable getDrawable() {
        return content;
    }

    /**
     * Empty: unlike LoadingPOIRenderer, rebuild leaves the content as is; only prepareModel resets
     * it.
     */
    @Override
    public void rebuild() {
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    /**
     * The divisor is 1000, not 6000, so a 1080 by 1920 position gives a scale of 1.08.
     */
    @Override
    public void setScreenPosition(float x, float y) {
        // Scale the POI relative to the smaller screen dimension.
        poi.poiObject.scale = Math.min(x, y) / 1000;
    }
}
