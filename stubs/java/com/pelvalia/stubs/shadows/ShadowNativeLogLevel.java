// Stands in for the native library Helios behind com.pelvalia.util.NativeLogLevel: takes the log level
// that no native side reads here, and replaces the static initializer that loads the library.
package com.pelvalia.stubs.shadows;

import com.pelvalia.util.NativeLogLevel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The native log level, which has no reader here.
 */
@Implements(value = NativeLogLevel.class)
public class ShadowNativeLogLevel {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void set(int newLevel) {
    }
}
