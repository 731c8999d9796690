/*
 * Runnable that hands a finished result to the request's callback; LoadRequest posts it to its
 * handler, or runs it inline when there is none.
 */
package com.pelvalia.data.cache;

class DeliverResultTask implements Runnable {
    
    final LoadRequest request;
    final String key;
    final Object result;
    
    DeliverResultTask(LoadRequest request, String key, Object result) {
        this.request = request;
        this.key = key;
        this.result = result;
    }

    @Override
    public void run() {
        // Callback is non-null here, since onFileLoaded only builds this task after checking it.
        request.callback.onLoaded(key, result);
    }
    
}
