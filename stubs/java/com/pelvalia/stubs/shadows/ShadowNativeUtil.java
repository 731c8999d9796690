// Stands in for the native library NativeUtil (libNativeUtil.so) behind com.pelvalia.util.NativeUtil:
// answers from the machine the JVM runs on, and replaces the static initializer that loads it.
package com.pelvalia.stubs.shadows;

import com.pelvalia.util.NativeUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * CPU facts of the host in place of the device's.
 */
@Implements(value = NativeUtil.class)
public class ShadowNativeUtil {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static boolean hasARMv7() {
        String arch = System.getProperty("os.arch", "");
        return arch.startsWith("arm") || arch.startsWith("aarch64");
    }

    @Implementation
    protected static int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * There is no library to load; every native method is answered by a shadow.
     */
    @Implementation
    protected static void loadLibrary(String lib) {
    }
}
