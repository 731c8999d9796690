/*
 * Runnable that switches to POINT_TIP only if the host's tip flag is still set when it runs.
 */
package com.pelvalia.player.vision;

class TipShowTask implements Runnable {

	final VisionActivity host;
	
	TipShowTask(VisionActivity host) {
		this.host = host;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		if (host.tipActive) {
			host.setUiState(ScanState.POINT_TIP);
		}
	}
	
}
