package com.pelvalia.util;

public class NativeUtil {
	static {
		// Loaded directly rather than through loadLibrary, because hasARMv7 must work before a
		// variant can be chosen.
		System.loadLibrary("NativeUtil");
	}

	public static native boolean hasARMv7();
	public static native int getCpuCount();

	// Loads the ARMv7 build of the library when the CPU supports it.
	public static void loadLibrary(String lib) {
		if(hasARMv7()) {
			// For example, "Helios" loads "Helios_armv7" on such a CPU.
			System.loadLibrary(lib + "_armv7");
		} else {
			System.loadLibrary(lib);
		}
	}
}
