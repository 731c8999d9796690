/*
 * A video state listener bound to one QR code's tracking id and URL. A video event and any change
 * in playback send the same QR interaction tag.
 */
package com.pelvalia.player.vision.content;

import com.pelvalia.analytics.AnalyticsHelper;
import com.pelvalia.overlay.VideoOverlay;
import com.pelvalia.overlay.VideoStateListener;

/**
 * Tags the play events of the video that a QR code shows as interactions with that code.
 */
class QrVideoListener implements VideoStateListener {

	final QrCodeManager owner;
	private final String trackingId;
	private final String url;

	QrVideoListener(QrCodeManager owner, String trackingId, String url) {
		this.owner = owner;
		this.trackingId = trackingId;
		this.url = url;
	}

	@Override
	public void onVideoEvent(VideoOverlay overlay) {
		AnalyticsHelper.tagQrInteraction(trackingId, url);
	}

	@Override
	public void onVideoPlayChanged(VideoOverlay overlay, boolean playing) {
		// Tags a stop as well as a start, since playing is ignored.
		AnalyticsHelper.tagQrInteraction(trackingId, url);
	}
}
