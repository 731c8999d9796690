/*
 * Runnable that turns QR code tracking off on the host activity's tracking manager each time it
 * runs.
 */
package com.pelvalia.player.vision;

class QrTrackingStopTask implements Runnable {
	
	final VisionActivity host;
	
	QrTrackingStopTask(VisionActivity host) {
		this.host = host;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		host.trackingManager.setQRCodeTrackingActive(false);
	}

}
