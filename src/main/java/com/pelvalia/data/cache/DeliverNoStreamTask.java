/*
 * Reports to the request's callback, with the resource key, a cached file that gave nothing to
 * read, as a Runnable that can be posted.
 */
package com.pelvalia.data.cache;

/**
 * Tells the request's callback that the cached file gave no stream to read.
 */
class DeliverNoStreamTask implements Runnable {
    
    final LoadRequest request;
    final String key;
    
    DeliverNoStreamTask(LoadRequest request, String key) {
        this.request = request;
        this.key = key;
    }

    @Override
    public void run() {
        request.callback.onFailed(key);
    }
    
}
