/*
 * Abstract OpenGL renderer that overlays content on tracked image targets. Each frame it waits so
 * frames start at least 32 ms apart, then asks the tracker for detection results at a delayed
 * timestamp. It records when each target id was last seen and renders up to three passes: targets
 * with their tracked pose and a fade, a 2D layer, and the camera texture. Subclasses supply
 * drawBackground, drawTarget and drawLayer, and may override onTargetExpired and isTouchOnTarget.
 * The targetTimestamps map is the state shared by onDrawFrame, renderFrame and handleTouch.
 */
package com.pelvalia.tracking;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.view.MotionEvent;

import com.pelvalia.camera.CameraController;
import com.pelvalia.camera.TextureRenderer;
import com.pelvalia.util.GlMatrixUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class TargetRenderer implements GLSurfaceView.Renderer {

    private static final String LOG_TAG = TargetRenderer.class.getSimpleName();

    // Timeout before discarding hidden targets
    private static final int TARGET_TIMEOUT = 800;
    /**
     * Milliseconds since a target was last seen before its alpha starts falling; with the 800 ms
     * timeout, alpha drops linearly from 1 at 400 ms to 0 at 800 ms.
     */
    private static final int FADE_START_TIME = 400;

    /**
     * Bit flags passed to renderFrame and the draw hooks: HIDE_LAYER_FLAG skips the 2D layer pass
     * and HIDE_VIDEO_FLAG skips the texture pass, while NORMAL_FLAG sets neither bit, so both
     * passes run.
     */
    private static final int NORMAL_FLAG = 1;
    private static final int HIDE_LAYER_FLAG = 2;
    private static final int HIDE_VIDEO_FLAG = 4;

    protected CameraController nativeTracker;

    // Timestamps of recently tracked targets
    private Map targetTimestamps = new HashMap();

    // Viewport
    protected int[] viewport = new int[4];
    // Framerate limiter
    private long lastFrameTime = 0;

    /**
     * A pending screenshot request is a non-null listener plus these flags, and it is consumed by
     * the next onDrawFrame.
     */
    private int screenshotFlags;
    private BitmapListener screenshotListener;
    /**
     * Id of the first trigger in the latest detection results; it keeps its old value when a frame
     * returns no triggers.
     */
    private String primaryTargetId;

    public TargetRenderer(Context context, CameraController tracker) {
        this.nativeTracker = tracker;
    }

    /**
     * Pull the latest tracking update and draw
     */
    public final void onDrawFrame(GL10 gl) {

        // Example: if 20 ms have passed since the last frame, the thread sleeps 12 ms, which caps
        // the rate at about 31 frames per second; an interrupt just ends the sleep early.
        long frameTime = System.currentTimeMillis();
        long timeSinceLastFrame = frameTime - lastFrameTime;
        if (timeSinceLastFrame < 32) {
            try {
                Thread.sleep(32 - timeSinceLastFrame);
            } catch (InterruptedException e) {
            }
        }
        // Read again after the sleep so the next gap is measured from when this frame actually
        // proceeds; frameTime keeps the pre-sleep value used for target ages.
        lastFrameTime = System.currentTimeMillis();

        // Detection results are queried at a delayed timestamp that the tracker derives from its
        // latest one; the same value later goes to the texture renderer's draw call.
        long resultTimestamp = this.nativeTracker.trackingManager.getTimestamp();
        long slidingWindowTimestamp = this.nativeTracker.trackingManager.computeDelayedTimestamp(resultTimestamp);
        String[] triggers = this.nativeTracker.trackingManager.getDetectionResults(slidingWindowTimestamp);

        // Each detected id gets frameTime as its last-seen time, while ids missing this frame keep
        // their older time, which drives fading and expiry in renderFrame.
        for (int i = 0; i < triggers.length; i++) {
            if (i == 0) {
                // remember primary
                primaryTargetId = triggers[i];
            }

            // Update timestamps of recently tracked targets
            targetTimestamps.put(triggers[i], frameTime);
        }

        // The screenshot pass is drawn and captured before the normal pass clears and redraws the
        // buffer, so the screen shows the normal frame; the listener runs on the GL thread and is
        // cleared, so each request yields one capture.
        if (screenshotListener != null) {
            // screenshot requested
            renderFrame(gl, frameTime, screenshotFlags, slidingWindowTimestamp);
            // viewport[0] and viewport[1] are never assigned and stay 0; only width and height are
            // set, in onSurfaceChanged.
            Bitmap screenshot = GlMatrixUtils.captureScreen(viewport[0], viewport[1], viewport[2], viewport[3], gl);
            screenshotListener.onBitmapCaptured(screenshot);
            screenshotListener = null;
        }

        renderFrame(gl, frameTime, NORMAL_FLAG, slidingWindowTimestamp);
    }

    /**
     * Draws one full frame in order: clear, background, each remembered target, the 2D layer, then
     * the camera texture, with flags able to drop the last two passes.
     */
    private void renderFrame(GL10 gl, long frameTime, int flags, long slidingWindowTimestamp) {
        // Prepare drawing
        gl.glDepthMask(true);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        // A clear alpha of 0 matters for the video pass: its ONE_MINUS_DST_ALPHA blend lets the
        // texture show only where nothing opaque was drawn.
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        // Setup global blending & depth modes
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        // Fragments with alpha of 0.1 or less are discarded, so nearly invisible pixels write
        // neither color nor depth.
        gl.glEnable(GL10.GL_ALPHA_TEST);
        gl.glAlphaFunc(GL10.GL_GREATER, 0.1f);

        drawBackground(gl);

        // With no remembered targets, drawTarget is still called once with a null id and full
        // alpha, so subclasses must accept null.
        if (!targetTimestamps.isEmpty()) {

            Iterator iter = targetTimestamps.keySet().iterator();
            while (iter.hasNext()) {
                String currentTargetId = (String) iter.next();
                // When the tracker returns null for this id, the entry is removed without calling
                // onTargetExpired, unlike the timeout path below.
                float[] tmpModelViewMatrix = this.nativeTracker.trackingManager.getDetectedModelViewMatrix(currentTargetId);
                if (tmpModelViewMatrix == null) {
                    // Removing through the iterator avoids ConcurrentModificationException while
                    // walking the key set.
                    iter.remove();
                    continue;
                }

                // Check when this target was last seen and fade it out
                float alpha = 1.0f;
                long elapsedTime = frameTime - ((Long) targetTimestamps.get(currentTargetId)).longValue();

                // Example: a target last seen 900 ms ago exceeds 800, so it is forgotten and
                // onTargetExpired runs instead of drawTarget.
                if (elapsedTime > TARGET_TIMEOUT) {
                    iter.remove();
                    onTargetExpired(currentTargetId);
                    continue;
                }
                if (elapsedTime > FADE_START_TIME) {
                    // Example: 600 ms since last seen gives 1 - 200/400 = 0.5.
                    alpha = 1.0f - ((float) (elapsedTime - FADE_START_TIME) / (float) FADE_START_TIME);
                }

                gl.glMatrixMode(GL10.GL_PROJECTION);
                // The tracker's getMvpMatrix is loaded as the projection and this target's
                // detected matrix as the modelview, both reloaded for every target.
                gl.glLoadMatrixf(this.nativeTracker.getMvpMatrix(), 0);
                gl.glMatrixMode(GL10.GL_MODELVIEW);
                gl.glLoadMatrixf(tmpModelViewMatrix, 0);
                drawTarget(gl, currentTargetId, alpha, flags);
            }
        } else {
            drawTarget(gl, null, 1.0f, flags);
        }

        // The 2D pass uses a pixel-sized orthographic projection with its origin at the bottom
        // left, and depth and alpha tests that always pass, so the layer draws over the targets.
        if ((flags & HIDE_LAYER_FLAG) != HIDE_LAYER_FLAG) {
            // Draw the two dimensional GUI layer
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            GLU.gluOrtho2D(gl, 0.0f, viewport[2], 0.0f, viewport[3]);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
            gl.glDepthFunc(GL10.GL_ALWAYS);
            gl.glAlphaFunc(GL10.GL_ALWAYS, 0.0f);
            drawLayer(gl, flags);
        }

        // The video pass runs last with depth testing off; blending with ONE_MINUS_DST_ALPHA and
        // ONE adds the texture weighted by how transparent the framebuffer still is, so it appears
        // behind the earlier drawing.
        if ((flags & HIDE_VIDEO_FLAG) != HIDE_VIDEO_FLAG) {
            // Draw the texture renderer output behind the scene
            gl.glDisable(GL10.GL_DEPTH_TEST);
            gl.glBlendFunc(GL10.GL_ONE_MINUS_DST_ALPHA, GL10.GL_ONE);

            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadMatrixf(this.nativeTracker.getTextureMatrix(), 0);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
            TextureRenderer renderer = this.nativeTracker.getTextureRenderer();
            // No video is drawn while the controller has no texture renderer.
            if (renderer != null) {
                renderer.draw(gl, slidingWindowTimestamp);
            }
        }
    }

    /**
     * Called in every pass right after the clear, before any target is drawn.
     */
    protected abstract void drawBackground(GL10 gl);

    /**
     * Called once per remembered target with its pose loaded into the GL matrices, or once with a
     * null id when none are remembered; alpha lies between 0 and 1.
     */
    public abstract void drawTarget(GL10 gl, String targetId, float alpha, int flags);

    /**
     * Called with an identity modelview and a pixel orthographic projection, and skipped when
     * HIDE_LAYER_FLAG is set.
     */
    public abstract void drawLayer(GL10 gl, int flags);

    /**
     * Hook run on the GL thread when a target's last-seen time passes TARGET_TIMEOUT; entries
     * dropped because of a null matrix do not trigger it.
     */
    public void onTargetExpired(String targetId) {
    }

    /**
     * The width and height stored in viewport[2] and viewport[3] size both the screenshot capture
     * and the 2D projection; the tracker also receives the new size.
     */
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        viewport[2] = width;
        viewport[3] = height;

        this.nativeTracker.setScreenSize(width, height);
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public float[] getProjectionMatrix() {
        return this.nativeTracker.getMvpMatrix();
    }

    public float[] getModelViewMatrix(String targetId) {
        return this.nativeTracker.trackingManager.getDetectedModelViewMatrix(targetId);
    }

    /**
     * Asks isTouchOnTarget about each remembered target that still has a matrix and stops at the
     * first hit; HashMap order is unspecified, so when several targets match, which one wins is
     * not fixed, and with none remembered the method returns false.
     */
    public boolean handleTouch(MotionEvent event) {

        // try to find hit target to trigger
        for (String targetId : (Set<String>) targetTimestamps.keySet()) {
            float[] targetModelViewMatrix = nativeTracker.trackingManager.getDetectedModelViewMatrix(targetId);
            if (targetModelViewMatrix != null) {
                if (isTouchOnTarget(event, targetId, nativeTracker.getMvpMatrix(), targetModelViewMatrix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * By default no touch hits a target; subclasses hit-test with the given projection and
     * modelview matrices.
     */
    public boolean isTouchOnTarget(MotionEvent event, String targetId, float[] projectionMatrix, float[] modelViewMatrix) {
        // override
        return false;
    }

    /**
     * Only one request can be pending: a second call before the next frame replaces the first
     * listener and its flags.
     */
    public void requestScreenshot(BitmapListener listener, int flags) {
        screenshotFlags = flags;
        this.screenshotListener = listener;
    }
}
