// Stands in for the native library Helios behind com.pelvalia.util.DeviceInfo: reads the host's
// BogoMIPS from /proc/cpuinfo, and replaces the static initializer that loads the library.
package com.pelvalia.stubs.shadows;

import com.pelvalia.util.DeviceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * CPU speed rating of the host (0 where the host does not report one).
 */
@Implements(value = DeviceInfo.class)
public class ShadowDeviceInfo {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static float getSpeedRatingBogoMIPS() {
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/cpuinfo"), StandardCharsets.ISO_8859_1)) {
                if (line.toLowerCase().startsWith("bogomips")) {
                    return Float.parseFloat(line.substring(line.indexOf(':') + 1).trim());
                }
            }
        } catch (IOException | NumberFormatException e) {
            // no rating
        }
        return 0.0f;
    }
}
