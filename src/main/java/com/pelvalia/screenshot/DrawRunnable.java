/*
 * Paints the controller's view into the shared screenshot canvas when run.
 */
package com.pelvalia.screenshot;

class DrawRunnable implements Runnable {

	final ProcessHandler processor;

	DrawRunnable(ProcessHandler processor) {
		this.processor = processor;
	}

	public void run() {
		processor.owner.view.draw(processor.owner.canvas);
	}
	
}
