/*
 * Handler that runs on the looper it was given, which ImageLoader sets to the main looper, so
 * BitmapPost delivery touches views on the UI thread.
 */
package com.pelvalia.data.cache;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ImageHandler extends Handler {
    
    final ImageLoader loader;
    
    ImageHandler(ImageLoader loader, Looper looper) {
        super(looper);
        this.loader = loader;
    }
    
    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            // Only code 0x01 is handled, and its obj must be a BitmapPost; other codes are
            // ignored.
            case 0x01: {
                BitmapPost bitmapPost = (BitmapPost)message.obj;
                bitmapPost.deliver();
            } break;
        }
    }
}
