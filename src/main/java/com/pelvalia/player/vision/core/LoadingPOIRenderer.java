package com.pelvalia.player.vision.core;

import com.pelvalia.overlay.ContentManager;
import com.pelvalia.overlay.Renderable;
import com.pelvalia.render.PoiRenderer;

/**
 * Renderer for showing the loading indicator with the necessary visibility handling.
 */
public class LoadingPOIRenderer extends PoiRenderer {

    /**
     * Supplied by the manager at construction and reset on both prepareModel and rebuild.
     */
    private final Renderable content;

    public LoadingPOIRenderer(ContentManager manager) {
        super(new LoadingPOI(), manager);
        content = manager.getLoadingOverlay();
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

    @Override
    public void rebuild() {
        content.reset();
    }

    /**
     * Always reports not ready, unlike ContentPOIRenderer, which follows its load request.
     */
    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    /**
     * For a 1080 by 1920 position the scale is 1080 / 6000 = 0.18.
     */
    @Override
    public void setScreenPosition(float x, float y) {
        // Scale the POI relative to the smaller screen dimension.
        poi.poiObject.scale = Math.min(x, y) / 6000;
    }
}
