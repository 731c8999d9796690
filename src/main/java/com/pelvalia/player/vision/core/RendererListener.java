package com.pelvalia.player.vision.core;

import com.pelvalia.overlay.VideoStateListener;

/**
 * Any Renderable that needs additional information about the renderer
 * can register with this interface.
 */
public interface RendererListener {

    /**
     * Once attached the Renderable can be informed by the owner of video changes.
     */
    void onRendererAttached(VideoStateListener callback);

}
