/*
 * Renders a POI's remote content. getDrawable asks the ContentManager once to load a renderable
 * for the POI's URL and MIME type, and addLayer stores what it receives, with its visibility then
 * following the selected flag. rebuild releases that content back to the manager and resets the
 * load state so the next getDrawable may load again. Video play events and the first touch on a
 * web overlay are reported to AnalyticsHelper.
 */
package com.pelvalia.player.vision.core;

import com.pelvalia.analytics.AnalyticsHelper;
import com.pelvalia.data.FTPoi;
import com.pelvalia.data.POI;
import com.pelvalia.overlay.ContentManager;
import com.pelvalia.overlay.ContentType;
import com.pelvalia.overlay.Renderable;
import com.pelvalia.overlay.TouchListener;
import com.pelvalia.overlay.VideoOverlay;
import com.pelvalia.overlay.VideoStateListener;
import com.pelvalia.overlay.WebOverlay;
import com.pelvalia.render.PoiRenderer;

/**
 * Content Renderer that is aware of video/web visibility.
 */
public class ContentPOIRenderer extends PoiRenderer implements VideoStateListener {

    /**
     * Set by addLayer and cleared by rebuild. It is package-visible so ContentReleaseListener can
     * reach the web overlay.
     */
    Renderable content;

    /**
     * Holds the result of loadRenderable, which isReady reports.
     */
    private boolean loadRequested = false;
    /**
     * Limits getDrawable to one load try between rebuilds.
     */
    private int attempts = 0;

    /**
     * One listener per renderer, handed to web overlays in addLayer.
     */
    private TouchListener callback = new ContentReleaseListener(this);

    public ContentPOIRenderer(POI poi, ContentManager manager) {
        super(poi, manager);
    }

    @Override
    protected Renderable getDrawable() {
        // A load starts only when no content is held, animationsDone is false, no request has
        // succeeded and no try has been made since the last rebuild.
        if (content == null && !animationsDone && !loadRequested && attempts < 1) {
            if (poi.poiObject != null) {
                ContentType contentType = ContentType.fromMimeType(this.poi.poiObject.contentType);
                // Passes this renderer and layer id 0. rebuild gives the same URL, owner and id to
                // releaseRenderable.
                loadRequested = manager.loadRenderable(contentType, poi.poiObject.url, this, 0, poi);
            }
            // Counted even when poi.poiObject is null, so such a POI never retries until rebuild.
            attempts++;
        }
        return content;
    }

    @Override
    public void rebuild() {
        loadRequested = false;
        attempts = 0;
        if (content != null) {
            // Release happens before content is cleared, so the manager gets back the object it
            // handed out. A video overlay is also given a null video.
            manager.releaseRenderable(content, poi.poiObject.url, this, 0);
            if (content instanceof VideoOverlay) {
                ((VideoOverlay)content).loadVideo(null);
            }
        }
        content = null;
    }

    public void addLayer(int layerId, Renderable renderable) {
        content = renderable;
        // Web & Video have additional functionality.
        if (renderable instanceof RendererListener) {
            ((RendererListener)renderable).onRendererAttached(this);
        } else if (renderable instanceof WebOverlay) {
            ((WebOverlay)renderable).setTouchListener(callback);
        }
        // New content starts visible only if this POI is already selected.
        content.setVisible(selected);
    }

    @Override
    protected boolean isReady() {
        return loadRequested;
    }

    @Override
    public void setSelected(boolean selected) {
        // An unchanged selection returns early, so neither super nor setVisible runs again.
        if (this.selected == selected) {
            return;
        }
        super.setSelected(selected);
        if (content != null) {
            content.setVisible(selected);
        }
    }

    @Override
    public void prepareModel() {
        if (content != null) {
            content.reset();
        }
    }

    public void onVideoEvent(VideoOverlay renderable) {
        // The last argument is true when a video overlay was passed.
        AnalyticsHelper.tagVideoPlay(manager.getLayer().getLayer(), poi, ((FTPoi) poi).description,
                renderable != null);
    }

    public void onVideoPlayChanged(VideoOverlay renderable, boolean playing) {
        AnalyticsHelper.tagVideoModeSwitch(manager.getLayer().getLayer(), poi,
                ((FTPoi) poi).description, playing);
    }
}
