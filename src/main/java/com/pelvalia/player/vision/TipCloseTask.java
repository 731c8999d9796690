/*
 * Runnable that closes the tip through the host's close handler, passing no view.
 */
package com.pelvalia.player.vision;

class TipCloseTask implements Runnable {

	final VisionActivity host;
	
	TipCloseTask(VisionActivity host) {
		this.host = host;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		host.onTipCloseClicked(null);
	}
	
}
