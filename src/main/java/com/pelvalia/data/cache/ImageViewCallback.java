/*
 * Binds one load to one ImageView: a result or failure whose name matches the requested path is
 * posted to the main thread through ImageLoader.postBitmap, with null as the bitmap on failure.
 */
package com.pelvalia.data.cache;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;

class ImageViewCallback implements ResultCallback {
    
    final String path;
    final ImageView view;
    final ProgressBar bar;
    final ImageLoader loader;
    

    ImageViewCallback(ImageLoader loader, String path, ImageView view, ProgressBar bar) {
        this.loader = loader;
        this.path = path;
        this.view = view;
        this.bar = bar;
    }

    public void onBitmapLoaded(String name, Bitmap image) {
        // Deliveries for any other name are ignored.
        if (path.equals(name)) {
            loader.postBitmap(view, image, bar);
        }        
    }

    @Override
    public void onFailed(String name) {
        if (path.equals(name)) {
            loader.postBitmap(view, null, bar);
        }
    }

    @Override
    public void onLoaded(String name, Object object) {
        // Casts the result, so it fits IMAGE requests; any other non-null result throws
        // ClassCastException.
        onBitmapLoaded(name, (Bitmap)object);
    }
}
