/*
 * Callback that TrackingManager.notifyQRCodeFound invokes with linkUid and activityType strings.
 */
package com.pelvalia.tracking;

public interface QRCodeListener {

    public void onQRCodeFound(String linkUid, String activityType);
}
