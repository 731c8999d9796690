/*
 * Receives a loaded result or a failure for a requested name; implementations such as
 * ImageViewCallback compare the name with what they asked for.
 */
package com.pelvalia.data.cache;

public interface ResultCallback<T> {

    public void onLoaded(String name, T result);
    
    public void onFailed(String name);

}
