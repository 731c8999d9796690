/*
 * Declares native image routines from the Helios library, which NativeUtil loads on class
 * initialization. TAG holds the class's simple name.
 */
package com.pelvalia.util;

public class ImageUtil {
	public static final String TAG = ImageUtil.class.getSimpleName();
	
    static {
    	NativeUtil.loadLibrary("Helios");
    }

    public static native boolean scaleAndWriteGrayscaleJPEG(byte[] src, int width, int height, int scaleFactor, String path, int quality);

    public static native float removeQRCode(byte[] src, int width, int height);
}
