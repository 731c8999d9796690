// Stands in for the native library NativeUtil (libNativeUtil.so) behind com.pelvalia.util.NativeUtil:
// replaces the static initializer that loads it, and loads no other library.
package com.pelvalia.stubs.shadows;

import com.pelvalia.util.NativeUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Library loading, which has nothing to load here.
 */
@Implements(value = NativeUtil.class)
public class ShadowNativeUtil {

    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * There is no library to load; every native method is answered by a shadow.
     */
    @Implementation
    protected static void loadLibrary(String lib) {
    }
}
