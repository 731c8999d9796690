/*
 * Runnable that shows the POIs for the host's tracked target id when a layer controller exists,
 * then always refreshes the host's UI state.
 */
package com.pelvalia.player.vision;

class ScanResultNotifier implements Runnable {

	final VisionActivity host;
	
	ScanResultNotifier(VisionActivity host) {
		this.host = host;
	}
	
	@Override
	public void run() {
		if (host.layerController != null) {
			host.layerController.showPoisForImage(host.trackedTargetId);
		}
		
		host.updateUiState();
	}

}
