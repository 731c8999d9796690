// Stands in for the native library Helios behind com.pelvalia.util.NativeLogLevel: keeps the log level
// the native side would use, and replaces the static initializer that loads the library.
package com.pelvalia.stubs.shadows;

import com.pelvalia.util.NativeLogLevel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The native log level, kept for the stand-ins.
 */
@Implements(value = NativeLogLevel.class)
public class ShadowNativeLogLevel {

    static int level;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void set(int newLevel) {
        level = newLevel;
    }
}
