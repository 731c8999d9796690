/*
 * Runnable that clears the shared in-memory cache through ImageManager.flushMemory.
 */
package com.pelvalia.data.cache;

class FlushTask implements Runnable {
    
    final ImageManager manager;
    
    FlushTask(ImageManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.flushMemory();
    }
    
}
