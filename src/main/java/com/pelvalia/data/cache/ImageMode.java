/*
 * Selects how ImageLoader.decode turns a cached file into a Bitmap, and whether applyIconMode
 * frames it.
 */
package com.pelvalia.data.cache;

public enum ImageMode {
    
    NONE,
    GROUP_ICON,
    REF_IMAGE,
    RESIZE,
    RESIZE_100
    
}
