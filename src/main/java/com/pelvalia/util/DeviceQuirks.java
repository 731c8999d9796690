package com.pelvalia.util;

import android.os.Build;

import com.pelvalia.device.ExifWriter;

/**
 * Some quirks of particular devices that the player needs to consider.
 */
public class DeviceQuirks {

    /**
     * Evaluated once at class load. Any Throwable from preload, including a missing native
     * library, means unavailable.
     */
    public static final boolean nativeAvailable = checkNativeAvailable();
    public static final boolean lgeStar = isLgeStar();
    /**
     * Fixed at class load, while isMilestone can also be called directly.
     */
    public static final boolean milestone = isMilestone();

    private static final boolean checkNativeAvailable() {
        try {
            ExifWriter.preload();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Whether the device is a LGE Star.
     */
    private static final boolean isLgeStar() {
        // Exact, case-sensitive comparison with Build.PRODUCT.
        if ("lge_star".equals(Build.PRODUCT)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Whether the device is a Milestone / Droid.
     */
    public static final boolean isMilestone() {
        return "Milestone".equals(Build.MODEL) || "Droid".equals(Build.MODEL);
    }

    public static final boolean isOrangeAz210a() {
        return "orange".equals(Build.BRAND) && "AZ210A".equals(Build.MODEL);
    }

      /**
     * Whether the device runs an Android version older than Honeycomb (API 11).
     */
    public static boolean isPreHoneycomb() {
        // API level 11 is Honeycomb.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

}
