package com.pelvalia.player.vision.core;

import com.pelvalia.analytics.AnalyticsHelper;
import com.pelvalia.data.FTPoi;
import com.pelvalia.overlay.TouchListener;
import com.pelvalia.overlay.WebOverlay;

/**
 * TouchListener that tags the first HTML interaction and then detaches itself
 * from the web overlay.
 */
class ContentReleaseListener implements TouchListener {

    final ContentPOIRenderer owner;

    ContentReleaseListener(ContentPOIRenderer renderer) {
        owner = renderer;
    }

    /**
     * Tags the interaction, then detaches itself so later touches go untagged. The owner's content
     * must still be a WebOverlay.
     */
    public void onInteraction() {
        AnalyticsHelper.tagHtmlInteraction(owner.manager.getLayer().getLayer(), owner.poi,
                ((FTPoi) owner.poi).description);
        ((WebOverlay)owner.content).setTouchListener(null);
    }
}
