/*
 * Callback that receives the screenshot Bitmap captured by TargetRenderer.
 */
package com.pelvalia.tracking;

import android.graphics.Bitmap;

public interface BitmapListener {
    void onBitmapCaptured(Bitmap bitmap);
}
