/*
 * Bundles an image view, the bitmap for it and an optional progress bar, so a loaded image can be
 * applied to its view in one deliver call on the main thread.
 */
package com.pelvalia.data.cache;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * One bitmap on its way to its view, delivered by ImageHandler on the main thread.
 */
class BitmapPost {

    final ImageView view;
    final Bitmap image;
    final ProgressBar bar;

    BitmapPost(ImageView view, Bitmap image, ProgressBar bar) {
        this.view = view;
        this.image = image;
        this.bar = bar;
    }

    /**
     * Shows the bitmap (null clears the view) and hides the progress bar.
     */
    void deliver() {
        view.setImageBitmap(image);
        view.setVisibility(View.VISIBLE);
        // The bar is optional; without one, only the view changes.
        if (bar != null) {
            bar.setVisibility(View.GONE);
        }
    }
}
