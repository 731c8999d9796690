/*
 * Runnable that marks a lost target as pending and refreshes the UI. It then switches to
 * TAP_TO_SCAN unless the point tip is the current state.
 */
package com.pelvalia.player.vision;

class ScanStartTask implements Runnable {

	final VisionActivity host;
	
	ScanStartTask(VisionActivity host) {
		this.host = host;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		host.lostTargetPending = true;
		host.updateUiState();

		if (host.uiState != ScanState.POINT_TIP) {
			host.setUiState(ScanState.TAP_TO_SCAN);
		}
		
	}
	
}
