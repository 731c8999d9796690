/*
 * Sets a log level in the Helios native library, which is loaded when the class initializes.
 */
package com.pelvalia.util;

public class NativeLogLevel {
	static {
		NativeUtil.loadLibrary("Helios");
	}

	public static native void set(int level);
}
