/*
 * Lazily created singleton that wraps a native tracker through JNI methods, plus Java-side
 * listener sets that the notify methods fan events out to. The static block loads the native
 * libraries during class initialization, before the private constructor can call nativeCreate and
 * apply its default settings. Target and QR code listeners live in separate HashSets, each locked
 * on its own monitor. Every notify method holds that lock while calling each listener
 * synchronously, so add and remove calls from other threads wait until the loop ends.
 */
package com.pelvalia.tracking;

import com.pelvalia.util.NativeLogLevel;
import com.pelvalia.util.NativeUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class TrackingManager {

    private static final String LOG_TAG = TrackingManager.class.getSimpleName();
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static TrackingManager instance = null;

    /**
     * Raw sets holding TargetListener and QRCodeListener objects; a listener added twice is stored
     * once and notified once.
     */
    private Set targetListeners = new HashSet();
    private Set qrCodeListeners = new HashSet();

    public static TrackingManager getInstance() {
        if (null == instance) {
            instance = new TrackingManager();
        }
        return instance;
    }

    // Constructor, creates the native tracker and sets default params
    private TrackingManager() {

        NativeLogLevel.set(0);

        nativeCreate();
        // Defaults applied after native creation: orientation flag true, display buffer size 20,
        // at most one target to detect, and model-view scaling of 1000 on all three axes.
        setOrientation(true);
        setMaximumDisplayBufferSize(20);
        setMaximumNrTargetsToDetect(1);
        setModelViewMatrixScaling(1000, 1000, 1000);
    }

    public native void setCameraMatrix(float f1, float f2, float f3, float f4);

    public native void setSubsampling(boolean useSubsampling);

    public native void setOrientation(boolean landscapeMode);

    public native void setModelViewMatrixScaling(float f1, float f2, float f3);

    public native void setMaximumDisplayBufferSize(int maxDisplayBufferSize);

    public native void setMaximumNrTargetsToDetect(int maxNrTargetsToDetect);

    public native boolean removeAllTargets();

    public native boolean hasTarget(String target);

    public native void setTargetActive(String target, boolean active);

    public native float[] getTargetSize(String targetId);

    /**
     * Each frame, TargetRenderer calls getTimestamp, computeDelayedTimestamp, getDetectionResults
     * and then getDetectedModelViewMatrix per id, in that order.
     */
    public native long getTimestamp();

    public native int setupNewFrame(long timestamp, byte[] rawFrame, int width, int height);

    public native void addImageToRGBBuffer(long timestamp);

    public native void processCameraFrame(long timestamp);

    public native void processCameraFrameQR(long timestamp);

    public native long computeDelayedTimestamp(long timestamp);

    public native String[] getDetectionResults(long timestamp);

    /**
     * TargetRenderer treats a null result as the signal to forget the id.
     */
    public native float[] getDetectedModelViewMatrix(String targetId);

    public native void changeCameraTexture(long timestamp, int width, int height);

    public native void cleanup();

    /**
     * The native call takes the file name first and the id second.
     */
    private native boolean addTargetFromFile(String str, String id);

    /**
     * Add new target
     *
     * @param imageFileName name of known target image
     * @param targetId      new target id
     */
    public void addTarget(String targetId, String imageFileName) {
        // Arguments are swapped for the native call, and its boolean result is not passed back to
        // the caller.
        addTargetFromFile(imageFileName, targetId);
    }

    public native void addTargetLink(String targetId, String linkId, float[] linkMatrix);

    public native void removeTargetLinks(String targetId);

    public native void setQRCodeTrackingActive(boolean active);

    public native boolean isQRCode(String resultString);

    public native String getQRCodeKey(String resultString);

    public native String getQRCodeData(String resultString);

    public native void clearQRCodes();

    /*
     * Native methods
     */
    private native void nativeCreate();

    /*
     * Listener management
     */
    public void addTargetListener(TargetListener listener) {
        // Each set is locked on itself, the same monitor the notify methods hold while iterating.
        synchronized (targetListeners) {
            targetListeners.add(listener);
        }
    }

    public void removeTargetListener(TargetListener listener) {
        synchronized (targetListeners) {
            targetListeners.remove(listener);
        }
    }

    public void addQRCodeListener(QRCodeListener listener) {
        synchronized (qrCodeListeners) {
            qrCodeListeners.add(listener);
        }
    }

    public void removeQRCodeListener(QRCodeListener listener) {
        synchronized (qrCodeListeners) {
            qrCodeListeners.remove(listener);
        }
    }

    /**
     * Call listeners
     */
    public void notifyTargetTracked(String targetId) {
        // Listeners run on the caller's thread while the lock is held, so one that blocks delays
        // every later listener and any add or remove call.
        synchronized (targetListeners) {
            Iterator iterator = targetListeners.iterator();
            while (iterator.hasNext()) {
                TargetListener targetListener = (TargetListener) iterator.next();
                targetListener.targetTracked(targetId);
            }
        }
    }

    public void notifyTargetLost(String targetId) {
        synchronized (targetListeners) {
            Iterator iterator = targetListeners.iterator();
            while (iterator.hasNext()) {
                TargetListener targetListener = (TargetListener) iterator.next();
                targetListener.targetLost(targetId);
            }
        }
    }

    public void notifyTargetLoaded(String targetId) {
        synchronized (targetListeners) {
            Iterator iterator = targetListeners.iterator();
            while (iterator.hasNext()) {
                TargetListener targetListener = (TargetListener) iterator.next();
                targetListener.targetLoaded(targetId);
            }
        }
    }

    public void notifyTargetUnloaded(String targetId) {
        synchronized (targetListeners) {
            Iterator iterator = targetListeners.iterator();
            while (iterator.hasNext()) {
                TargetListener targetListener = (TargetListener) iterator.next();
                targetListener.targetUnloaded(targetId);
            }
        }
    }

    public void notifyTargetsCleared() {
        synchronized (targetListeners) {
            Iterator iterator = targetListeners.iterator();
            while (iterator.hasNext()) {
                TargetListener targetListener = (TargetListener) iterator.next();
                targetListener.targetsCleared();
            }
        }
    }

    /**
     * QR listeners have their own set and lock, so QR notification does not block target listener
     * registration.
     */
    public void notifyQRCodeFound(String linkUid, String activityType) {
        synchronized (qrCodeListeners) {
            Iterator iterator = qrCodeListeners.iterator();
            while (iterator.hasNext()) {
                QRCodeListener listener = (QRCodeListener) iterator.next();
                listener.onQRCodeFound(linkUid, activityType);
            }
        }
    }

    /*
     * Loads native libraries
     */
    static {
        // Static initialization runs before the instance is constructed, so both libraries are
        // loaded, in this order, before any native method is called.
        NativeUtil.loadLibrary("iconv");
        NativeUtil.loadLibrary("Helios");
    }
}
