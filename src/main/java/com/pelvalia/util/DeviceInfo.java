/*
 * Exposes one native speed rating from the Helios library, loaded when the class initializes.
 */
package com.pelvalia.util;

public class DeviceInfo {
	static {
		NativeUtil.loadLibrary("Helios");
	}

	public static native float getSpeedRatingBogoMIPS();
}
