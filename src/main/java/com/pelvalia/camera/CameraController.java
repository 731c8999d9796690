/*
 * Owns the device camera for tracking. startCamera opens it, picks a preview size and focus mode,
 * and installs a TrackingFrameCallback built with this controller. processFrame is the frame path
 * into the TrackingManager, and a one-shot callback can take a single frame instead.
 * updateMatrices computes the MVP and texture matrices only once both the preview size (from
 * startCamera) and the screen size (from setScreenSize) are known, whichever arrives last. It
 * updates them in place in the arrays the getters return. destroy releases the camera so
 * startCamera can open it again.
 */
package com.pelvalia.camera;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;

import com.pelvalia.tracking.TrackingManager;

import java.io.IOException;
import java.util.List;

/**
 * Drives the camera: opens it, hands each preview frame to the tracker and keeps the matrices that
 * put the camera picture and the tracked poses on the screen.
 */
public class CameraController {

    private static final String TAG = CameraController.class.getSimpleName();

    /**
     * What setupNewFrame answers for a frame the tracker wants with QR codes searched too (QR
     * tracking on). A negative answer refuses the frame; any other goes to processCameraFrame.
     */
    static final int FRAME_QR = 2;

    // The widest preview asked for; the tracker works on frames of about this size.
    private static final int PREVIEW_WIDTH = 640;
    // Horizontal view angle, in degrees, when the camera reports none.
    private static final float DEFAULT_VIEW_ANGLE = 60.0f;
    // Clip planes of the pose projection, in pose units.
    private static final float NEAR = 10.0f;
    private static final float FAR = 100000.0f;

    /**
     * The same manager is given to TrackingSession here and to TextureRenderer in startCamera.
     */
    public TrackingManager trackingManager;

    /**
     * Null whenever no camera is open, and every camera call checks it first.
     */
    private Camera camera;
    /**
     * The size the camera actually uses, read back after setParameters. It is null until the first
     * start.
     */
    private Camera.Size previewSize;
    private float viewAngle = DEFAULT_VIEW_ANGLE;
    private SurfaceTexture previewTexture;
    /**
     * Remembered so that the next applyFocusMode uses it. It is false until set, so a fresh start
     * chooses auto focus.
     */
    private boolean continuousFocus;
    /**
     * The last timestamp given to the tracker, used to keep timestamps strictly increasing.
     */
    private long lastTimestamp;
    /**
     * The screen size stays zero until setScreenSize, which holds off updateMatrices.
     */
    private int screenWidth;
    private int screenHeight;

    private final Camera.PreviewCallback frameCallback = new TrackingFrameCallback(this);
    private final TrackingSession trackingSession;
    private TextureRenderer textureRenderer;
    /**
     * Both matrices are handed out by reference and overwritten in place, so holders of the arrays
     * see each update.
     */
    private final float[] mvpMatrix = new float[16];
    private final float[] textureMatrix = new float[16];

    public CameraController(TrackingManager trackingManager) {
        this.trackingManager = trackingManager;
        this.trackingSession = new TrackingSession(trackingManager);
        // The matrices start as identity, so the getters return usable values before the sizes are
        // known.
        mvpMatrix[0] = mvpMatrix[5] = mvpMatrix[10] = mvpMatrix[15] = 1.0f;
        textureMatrix[0] = textureMatrix[5] = textureMatrix[10] = textureMatrix[15] = 1.0f;
    }

    /**
     * Opens the back camera and starts the preview with the tracking callback. Frames need a
     * preview target; the picture itself is drawn from the tracker's buffer by TextureRenderer, so
     * an unused SurfaceTexture serves.
     */
    public void startCamera(Activity activity) {
        // A second start while the camera is open does nothing.
        if (camera != null) {
            return;
        }
        try {
            // Camera.open() returns null when there is no back-facing camera and throws when it
            // can't connect. Both cases end the start below.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera could not be opened", e);
        }
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        applyFocusMode(parameters);
        camera.setParameters(parameters);
        // The parameters are read back because the camera may not apply every request. previewSize
        // is what the camera actually delivers.
        parameters = camera.getParameters();
        previewSize = parameters.getPreviewSize();
        viewAngle = readViewAngle(parameters);

        // Subsampling is switched on only for previews wider than PREVIEW_WIDTH.
        trackingManager.setSubsampling(previewSize.width > PREVIEW_WIDTH);
        textureRenderer = new TextureRenderer(trackingManager, previewSize.width, previewSize.height);
        // This returns at once if setScreenSize hasn't run yet; that later call computes the
        // matrices.
        updateMatrices();

        previewTexture = new SurfaceTexture(0);
        try {
            camera.setPreviewTexture(previewTexture);
        } catch (IOException e) {
            Log.e(TAG, "No preview target", e);
        }
        // The callback is set before startPreview, so the first frames already reach the tracker.
        camera.setPreviewCallback(frameCallback);
        camera.startPreview();
    }

    /**
     * Stops the preview and releases the camera for other apps.
     */
    public void destroy(Activity activity) {
        if (camera == null) {
            return;
        }
        // The callback is removed first, so no frame is delivered during or after release.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        // Clearing the reference lets startCamera open the camera again. previewSize and
        // textureRenderer stay until the next start replaces them.
        camera = null;
        if (previewTexture != null) {
            previewTexture.release();
            previewTexture = null;
        }
    }

    /**
     * Continuous focus while tracking; a scan switches to a single autofocus run.
     */
    public void setContinuousFocus(boolean continuous) {
        // The flag is stored even with no camera open and is applied by the next start.
        continuousFocus = continuous;
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        applyFocusMode(parameters);
        camera.setParameters(parameters);
    }

    /**
     * Focuses once and then calls the callback. A camera that can't focus calls it at once with
     * false, so the scan still gets its frame.
     */
    public void requestAutoFocus(Camera.AutoFocusCallback callback) {
        // With no camera open, the callback is never called.
        if (camera == null) {
            return;
        }
        // Continuous focus stays off after this until setContinuousFocus(true) is called.
        setContinuousFocus(false);
        try {
            camera.autoFocus(callback);
        } catch (RuntimeException e) {
            Log.w(TAG, "Autofocus failed", e);
            callback.onAutoFocus(false, camera);
        }
    }

    public void cancelAutoFocus() {
        if (camera != null) {
            camera.cancelAutoFocus();
        }
    }

    /**
     * Hands the next preview frame to the callback. The frame takes the place of one tracking
     * frame; tracking frames flow again after it.
     */
    public void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        if (camera != null) {
            camera.setOneShotPreviewCallback(new OneShotFrameCallback(this, callback));
        }
    }

    /**
     * Sends the preview frames to the tracker again.
     */
    public void enableFrameProcessing() {
        if (camera != null) {
            camera.setPreviewCallback(frameCallback);
        }
    }

    /**
     * Size of the NV21 preview frames.
     */
    public Camera.Size getPreviewSize2() {
        return previewSize;
    }

    /**
     * Called on the GL thread with the surface size; the camera picture fills the screen, cropped
     * where the aspects differ, and the pose projection follows that crop.
     */
    public void setScreenSize(int width, int height) {
        // This is called again on every surface change, and the matrices follow the latest size.
        screenWidth = width;
        screenHeight = height;
        updateMatrices();
    }

    public float[] getMvpMatrix() {
        return mvpMatrix;
    }

    public float[] getTextureMatrix() {
        return textureMatrix;
    }

    /**
     * Null until the camera has been started.
     */
    public TextureRenderer getTextureRenderer() {
        return textureRenderer;
    }

    public TrackingSession getTrackingSession() {
        return trackingSession;
    }

    /**
     * One tracking frame: the tracker takes it, buffers its picture for display and looks for
     * targets in it (and QR codes while QR tracking is on).
     */
    void processFrame(byte[] data) {
        // Example: two frames in the same millisecond at uptime 1000 get 1000 and 1001, so the
        // tracker never sees a repeated or backward timestamp.
        long timestamp = Math.max(SystemClock.uptimeMillis(), lastTimestamp + 1);
        lastTimestamp = timestamp;
        int mode = trackingManager.setupNewFrame(timestamp, data, previewSize.width, previewSize.height);
        if (mode < 0) {
            return;
        }
        // The same timestamp ties the buffered picture and the processing to one frame.
        trackingManager.addImageToRGBBuffer(timestamp);
        if (mode == FRAME_QR) {
            trackingManager.processCameraFrameQR(timestamp);
        } else {
            trackingManager.processCameraFrame(timestamp);
        }
    }

    private void updateMatrices() {
        // Both the preview size and a screen size are needed, so whichever of startCamera and
        // setScreenSize runs second computes the matrices.
        if (previewSize == null || screenWidth == 0 || screenHeight == 0) {
            return;
        }
        float w = previewSize.width;
        float h = previewSize.height;
        // The pinhole focal length in pixels comes from the horizontal angle: 640 wide at 60
        // degrees gives 640 / (2 * tan 30°) ≈ 554.3.
        float fx = (float) (w / (2.0 * Math.tan(Math.toRadians(viewAngle) / 2.0)));
        // The same focal length is used on both axes, with the principal point at the picture's
        // centre.
        float fy = fx;
        float cx = w / 2.0f;
        float cy = h / 2.0f;
        // The tracker gets the intrinsics in preview pixels, independent of the screen.
        trackingManager.setCameraMatrix(fx, fy, cx, cy);

        // The picture is scaled to cover the screen; sx, sy >= 1 say how far it spills over.
        float scale = Math.max(screenWidth / w, screenHeight / h);
        float sx = w * scale / screenWidth;
        float sy = h * scale / screenHeight;

        // Only the diagonal scales change; the other entries keep the identity set in the
        // constructor.
        textureMatrix[0] = sx;
        textureMatrix[5] = sy;

        // Column-major perspective from the camera intrinsics, camera looking down -z.
        mvpMatrix[0] = sx * 2.0f * fx / w;
        mvpMatrix[5] = sy * 2.0f * fy / h;
        // With the centre at w/2 and h/2 these offsets are 0. They only count if cx or cy move off
        // centre.
        mvpMatrix[8] = sx * (w - 2.0f * cx) / w;
        mvpMatrix[9] = sy * (2.0f * cy - h) / h;
        // A near plane of 10 and a far plane of 100000 give about -1.0002 here and -20.002 in
        // mvp[14], mapping depth between the planes onto -1..1.
        mvpMatrix[10] = -(FAR + NEAR) / (FAR - NEAR);
        mvpMatrix[11] = -1.0f;
        mvpMatrix[14] = -2.0f * FAR * NEAR / (FAR - NEAR);
        // The -1 in mvp[11] and the 0 here make the clip w the negated view depth, giving the
        // perspective divide.
        mvpMatrix[15] = 0.0f;
    }

    private void applyFocusMode(Camera.Parameters parameters) {
        // A null list leaves the camera's current focus mode.
        List<String> modes = parameters.getSupportedFocusModes();
        if (modes == null) {
            return;
        }
        // Continuous video focus needs both the flag and camera support. Otherwise auto is set
        // when supported, and failing both, the mode is left unchanged.
        if (continuousFocus && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
    }

    /**
     * The largest size no wider than PREVIEW_WIDTH, or the smallest when all are wider.
     */
    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        if (sizes == null) {
            return null;
        }
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            boolean fits = size.width <= PREVIEW_WIDTH;
            // Example: widths 1280, 640, 320 choose 1280 first, then 640 since it fits and 1280
            // doesn't, then keep 640 over the narrower 320. Widths 1920 and 1280 end at 1280. Ties
            // keep the earlier size, and an empty list gives null, which leaves the camera's own
            // size.
            if (best == null
                    || (fits && (best.width > PREVIEW_WIDTH || size.width > best.width))
                    || (!fits && best.width > PREVIEW_WIDTH && size.width < best.width)) {
                best = size;
            }
        }
        return best;
    }

    private static float readViewAngle(Camera.Parameters parameters) {
        try {
            float angle = parameters.getHorizontalViewAngle();
            // Only angles strictly between 0 and 180 are taken. A missing or out-of-range value
            // falls back to 60 degrees.
            if (angle > 0.0f && angle < 180.0f) {
                return angle;
            }
        } catch (RuntimeException e) {
            // Not reported by this camera
        }
        return DEFAULT_VIEW_ANGLE;
    }
}
