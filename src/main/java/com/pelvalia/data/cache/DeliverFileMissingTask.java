/*
 * Reports a failed load to the request's callback with the resource key, in Runnable form so the
 * report can be posted and run later.
 */
package com.pelvalia.data.cache;

/**
 * Tells the request's callback that the resource could not be had.
 */
class DeliverFileMissingTask implements Runnable {
    
    final LoadRequest request;
    final String key;
    
    DeliverFileMissingTask(LoadRequest request, String key) {
        this.request = request;
        this.key = key;
    }

    @Override
    public void run() {
        request.callback.onFailed(key);
    }
    
}
