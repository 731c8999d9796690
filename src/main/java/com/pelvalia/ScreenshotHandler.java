/*
 * Callback that creates a screenshot for a platform string, such as "ALL" or a share link's
 * service.
 */
package com.pelvalia;

public interface ScreenshotHandler {
    void createScreenshot(String platform);
}
