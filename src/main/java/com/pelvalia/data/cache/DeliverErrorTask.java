/*
 * Runnable that LoadRequest posts when building a result throws; running it calls onFileMissing on
 * the request, which posts a further task.
 */
package com.pelvalia.data.cache;

class DeliverErrorTask implements Runnable {
    
    /**
     * The request whose missing-file path is taken.
     */
    final LoadRequest request;
    final String key;
    
    DeliverErrorTask(LoadRequest request, String key) {
        this.request = request;
        this.key = key;
    }

    @Override
    public void run() {
        request.onFileMissing(key);
    }
    
}
