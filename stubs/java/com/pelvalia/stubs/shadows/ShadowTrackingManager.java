// Stands in for the native tracker in the library Helios behind com.pelvalia.tracking.TrackingManager:
// keeps the target pictures, matches each camera frame against them (small grayscale grids), decodes
// QR codes with zxing, gives plain poses, buffers frames for display and raises TrackingManager's
// notify calls; replaces the static initializer that loads the libraries.
package com.pelvalia.stubs.shadows;

import android.opengl.GLES10;

import com.pelvalia.tracking.TrackingManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The tracker. A target is a picture; a frame shows it when the frame (or the part of it the
 * picture would fill) looks like it on a GRID x GRID grid. Poses put the target flat in front of the
 * camera (GL convention, camera looking down -z) at the distance where it has the size it has in
 * the frame. Frame timestamps key everything: setupNewFrame takes a frame, addImageToRGBBuffer
 * keeps it for display, processCameraFrame(QR) stores its results.
 */
@Implements(value = TrackingManager.class)
public class ShadowTrackingManager {

    /** setupNewFrame's answer while QR tracking is on (CameraController then calls processCameraFrameQR). */
    static final int FRAME_QR = 2;
    static final int FRAME_IMAGE = 1;
    private static final int GRID = 24;
    /** Largest grid difference that still counts as the target. */
    private static final float MATCH_THRESHOLD = 0.4f;
    private static final String QR_PREFIX = "qr:";

    @RealObject
    private TrackingManager realObject;

    private final Map<String, Target> targets = new LinkedHashMap<String, Target>();
    private final Map<String, Map<String, float[]>> links = new HashMap<String, Map<String, float[]>>();
    private final Set<String> qrCodes = new LinkedHashSet<String>();
    private final TreeMap<Long, Frame> frames = new TreeMap<Long, Frame>();
    private final Map<String, float[]> poses = new HashMap<String, float[]>();
    private Set<String> tracked = new LinkedHashSet<String>();
    private boolean qrTrackingActive;
    private float[] camera;
    private float[] scaling = { 1, 1, 1 };
    private int maxDisplayBuffer = 20;
    private int maxTargets = 1;
    private long latestTimestamp;

    /** A target picture. */
    private static final class Target {
        float[] grid;
        int width;
        int height;
        boolean active = true;
    }

    /** A camera frame and what was found in it. */
    private static final class Frame {
        byte[] data;
        int width;
        int height;
        boolean buffered;
        boolean processed;
        byte[] rgb;
        String[] results = new String[0];
    }

    /**
     * Robolectric runs this empty method in place of TrackingManager's own static initializer, so
     * none of the real initializer's work happens when the class is loaded under test.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * The real nativeCreate is replaced by this empty body, so whatever it sets up is skipped; all
     * tracker state in this stub lives in the shadow's own fields.
     */
    @Implementation
    protected void nativeCreate() {
    }

    @Implementation
    protected synchronized void setCameraMatrix(float fx, float fy, float cx, float cy) {
        camera = new float[] { fx, fy, cx, cy };
    }

    @Implementation
    protected void setSubsampling(boolean useSubsampling) {
    }

    @Implementation
    protected void setOrientation(boolean landscapeMode) {
    }

    @Implementation
    protected synchronized void setModelViewMatrixScaling(float sx, float sy, float sz) {
        scaling = new float[] { sx, sy, sz };
    }

    @Implementation
    protected synchronized void setMaximumDisplayBufferSize(int size) {
        maxDisplayBuffer = Math.max(1, size);
    }

    @Implementation
    protected synchronized void setMaximumNrTargetsToDetect(int count) {
        maxTargets = Math.max(1, count);
    }

    @Implementation
    protected boolean removeAllTargets() {
        Set<String> lost = new LinkedHashSet<String>();
        synchronized (this) {
            for (String id : tracked) {
                if (!isQRCode(id)) {
                    lost.add(id);
                }
            }
            tracked.removeAll(lost);
            for (String id : targets.keySet()) {
                poses.remove(id);
            }
            targets.clear();
            links.clear();
        }
        realObject.notifyTargetsCleared();
        return true;
    }

    @Implementation
    protected synchronized boolean hasTarget(String target) {
        return targets.containsKey(target);
    }

    @Implementation
    protected synchronized void setTargetActive(String target, boolean active) {
        Target t = targets.get(target);
        if (t != null) {
            t.active = active;
        }
    }

    /**
     * Width and height in pose units: the longer side of a picture is the scaling, a QR code is square.
     */
    @Implementation
    protected synchronized float[] getTargetSize(String targetId) {
        if (isQRCode(targetId)) {
            return new float[] { scaling[0], scaling[1] };
        }
        Target t = targets.get(targetId);
        if (t == null) {
            return null;
        }
        float longest = Math.max(t.width, t.height);
        return new float[] { scaling[0] * t.width / longest, scaling[1] * t.height / longest };
    }

    @Implementation
    protected synchronized long getTimestamp() {
        return latestTimestamp;
    }

    /**
     * Takes a copy of the frame. Answers -1 for a frame too short for its size, FRAME_QR while QR
     * tracking is on, else FRAME_IMAGE.
     */
    @Implementation
    protected synchronized int setupNewFrame(long timestamp, byte[] rawFrame, int width, int height) {
        if (rawFrame == null || width <= 0 || height <= 0 || rawFrame.length < width * height) {
            return -1;
        }
        Frame frame = new Frame();
        frame.data = rawFrame.clone();
        frame.width = width;
        frame.height = height;
        frames.put(timestamp, frame);
        while (frames.size() > maxDisplayBuffer) {
            frames.pollFirstEntry();
        }
        latestTimestamp = timestamp;
        return qrTrackingActive ? FRAME_QR : FRAME_IMAGE;
    }

    @Implementation
    protected synchronized void addImageToRGBBuffer(long timestamp) {
        Frame frame = frames.get(timestamp);
        if (frame != null) {
            frame.buffered = true;
        }
    }

    @Implementation
    protected void processCameraFrame(long timestamp) {
        process(timestamp, false);
    }

    @Implementation
    protected void processCameraFrameQR(long timestamp) {
        process(timestamp, true);
    }

    /**
     * The latest frame at or before the timestamp that has both results and a buffered picture;
     * 0 when there is none.
     */
    @Implementation
    protected synchronized long computeDelayedTimestamp(long timestamp) {
        for (Map.Entry<Long, Frame> entry : frames.headMap(timestamp, true).descendingMap().entrySet()) {
            if (entry.getValue().processed && entry.getValue().buffered) {
                return entry.getKey();
            }
        }
        return 0;
    }

    @Implementation
    protected synchronized String[] getDetectionResults(long timestamp) {
        Frame frame = frames.get(timestamp);
        return frame != null && frame.processed ? frame.results.clone() : new String[0];
    }

    /**
     * The last pose the target was seen in, or null for a target not seen.
     */
    @Implementation
    protected synchronized float[] getDetectedModelViewMatrix(String targetId) {
        float[] pose = poses.get(targetId);
        return pose == null ? null : pose.clone();
    }

    /**
     * Uploads the buffered frame as RGB into the top-left of the bound GL_TEXTURE_2D.
     */
    @Implementation
    protected void changeCameraTexture(long timestamp, int width, int height) {
        Frame frame;
        synchronized (this) {
            frame = frames.get(timestamp);
            if (frame == null || !frame.buffered) {
                return;
            }
            if (frame.rgb == null) {
                frame.rgb = toRgb(frame);
            }
        }
        GLES10.glTexSubImage2D(GLES10.GL_TEXTURE_2D, 0, 0, 0, Math.min(width, frame.width),
                Math.min(height, frame.height), GLES10.GL_RGB, GLES10.GL_UNSIGNED_BYTE, ByteBuffer.wrap(frame.rgb));
    }

    /**
     * Drops the buffered frames and their results; targets still tracked are lost.
     */
    @Implementation
    protected void cleanup() {
        Set<String> lost;
        synchronized (this) {
            frames.clear();
            poses.clear();
            lost = tracked;
            tracked = new LinkedHashSet<String>();
        }
        for (String id : lost) {
            realObject.notifyTargetLost(id);
        }
    }

    /**
     * Adds (or replaces) a target from a picture file.
     */
    @Implementation
    protected boolean addTargetFromFile(String file, String id) {
        int[] size = new int[2];
        byte[] plane;
        try {
            plane = file == null ? null : Luminance.read(new File(file), size);
        } catch (IOException e) {
            plane = null;
        }
        float[] grid = plane == null ? null
                : Luminance.normalize(Luminance.resample(plane, size[0], 0, 0, size[0], size[1], GRID, GRID));
        if (grid == null) {
            return false;
        }
        boolean added;
        synchronized (this) {
            Target target = targets.get(id);
            added = target == null;
            if (added) {
                target = new Target();
                targets.put(id, target);
            }
            target.grid = grid;
            target.width = size[0];
            target.height = size[1];
        }
        if (added) {
            realObject.notifyTargetLoaded(id);
        }
        return true;
    }

    /**
     * While targetId is seen, linkId is reported too, at targetId's pose times linkMatrix.
     */
    @Implementation
    protected synchronized void addTargetLink(String targetId, String linkId, float[] linkMatrix) {
        Map<String, float[]> targetLinks = links.get(targetId);
        if (targetLinks == null) {
            targetLinks = new LinkedHashMap<String, float[]>();
            links.put(targetId, targetLinks);
        }
        targetLinks.put(linkId, linkMatrix.clone());
    }

    @Implementation
    protected synchronized void removeTargetLinks(String targetId) {
        links.remove(targetId);
    }

    @Implementation
    protected synchronized void setQRCodeTrackingActive(boolean active) {
        qrTrackingActive = active;
    }

    /**
     * QR codes are reported as "qr:" + content.
     */
    @Implementation
    protected boolean isQRCode(String resultString) {
        return resultString != null && resultString.startsWith(QR_PREFIX);
    }

    /**
     * The id of a QR code, given its id or its content.
     */
    @Implementation
    protected String getQRCodeKey(String resultString) {
        if (resultString == null) {
            return null;
        }
        return isQRCode(resultString) ? resultString : QR_PREFIX + resultString;
    }

    /**
     * The content of a QR code, given its id.
     */
    @Implementation
    protected String getQRCodeData(String resultString) {
        if (resultString == null) {
            return null;
        }
        return isQRCode(resultString) ? resultString.substring(QR_PREFIX.length()) : resultString;
    }

    /**
     * Forgets the codes found; one seen again is announced again.
     */
    @Implementation
    protected synchronized void clearQRCodes() {
        qrCodes.clear();
    }

    private void process(long timestamp, boolean withQr) {
        List<String> found = new ArrayList<String>();
        String newCode = null;
        Set<String> appeared = new LinkedHashSet<String>();
        Set<String> lost;
        synchronized (this) {
            Frame frame = frames.get(timestamp);
            if (frame == null) {
                return;
            }
            if (withQr) {
                QrScan code = QrScan.find(frame.data, frame.width, frame.height);
                if (code != null) {
                    String id = QR_PREFIX + code.text;
                    if (qrCodes.add(id)) {
                        newCode = id;
                    }
                    found.add(id);
                    poses.put(id, pose(frame, code.centerX, code.centerY, code.side, scaling[0]));
                }
            }
            if (found.size() < maxTargets) {
                matchTarget(frame, found);
            }
            for (String id : new ArrayList<String>(found)) {
                Map<String, float[]> targetLinks = links.get(id);
                if (targetLinks == null) {
                    continue;
                }
                for (Map.Entry<String, float[]> link : targetLinks.entrySet()) {
                    if (!found.contains(link.getKey())) {
                        found.add(link.getKey());
                        poses.put(link.getKey(), multiply(poses.get(id), link.getValue()));
                    }
                }
            }
            frame.results = found.toArray(new String[found.size()]);
            frame.processed = true;

            Set<String> now = new LinkedHashSet<String>(found);
            for (String id : now) {
                if (!tracked.contains(id)) {
                    appeared.add(id);
                }
            }
            lost = new LinkedHashSet<String>(tracked);
            lost.removeAll(now);
            tracked = now;
        }
        if (newCode != null) {
            realObject.notifyQRCodeFound(newCode, getQRCodeData(newCode));
        }
        for (String id : lost) {
            realObject.notifyTargetLost(id);
        }
        for (String id : appeared) {
            realObject.notifyTargetTracked(id);
        }
    }

    /**
     * Adds the active target that looks most like the frame, if any looks like it closely enough.
     * Each target is compared with the whole frame and with the centred part its picture would fill.
     */
    private void matchTarget(Frame frame, List<String> found) {
        String bestId = null;
        float best = MATCH_THRESHOLD;
        float bestWidth = 0;
        for (Map.Entry<String, Target> entry : targets.entrySet()) {
            Target target = entry.getValue();
            if (!target.active) {
                continue;
            }
            int[][] regions = { { 0, 0, frame.width, frame.height }, fitted(frame, target) };
            for (int[] r : regions) {
                float[] grid = Luminance.normalize(
                        Luminance.resample(frame.data, frame.width, r[0], r[1], r[2], r[3], GRID, GRID));
                if (grid == null) {
                    continue;
                }
                float difference = Luminance.difference(grid, target.grid);
                if (difference < best) {
                    best = difference;
                    bestId = entry.getKey();
                    bestWidth = r[2];
                }
            }
        }
        if (bestId != null) {
            found.add(bestId);
            Target target = targets.get(bestId);
            float unitsWidth = scaling[0] * target.width / Math.max(target.width, target.height);
            poses.put(bestId, pose(frame, frame.width / 2.0f, frame.height / 2.0f, bestWidth, unitsWidth));
        }
    }

    private static int[] fitted(Frame frame, Target target) {
        float scale = Math.min((float) frame.width / target.width, (float) frame.height / target.height);
        int w = Math.max(1, Math.round(target.width * scale));
        int h = Math.max(1, Math.round(target.height * scale));
        return new int[] { (frame.width - w) / 2, (frame.height - h) / 2, w, h };
    }

    /**
     * A target facing the camera, centred on the pixel (x, y), pixelWidth wide in the frame and
     * unitsWidth wide in pose units. Column-major, for glLoadMatrixf.
     */
    private float[] pose(Frame frame, float x, float y, float pixelWidth, float unitsWidth) {
        float fx = camera != null ? camera[0] : (float) (frame.width / (2 * Math.tan(Math.toRadians(30))));
        float fy = camera != null ? camera[1] : fx;
        float cx = camera != null ? camera[2] : frame.width / 2.0f;
        float cy = camera != null ? camera[3] : frame.height / 2.0f;
        float distance = fx * unitsWidth / pixelWidth;
        float[] m = new float[16];
        m[0] = m[5] = m[10] = m[15] = 1.0f;
        m[12] = (x - cx) * distance / fx;
        m[13] = -(y - cy) * distance / fy;
        m[14] = -distance;
        return m;
    }

    private static float[] multiply(float[] a, float[] b) {
        float[] c = new float[16];
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += a[k * 4 + row] * b[col * 4 + k];
                }
                c[col * 4 + row] = sum;
            }
        }
        return c;
    }

    private static byte[] toRgb(Frame frame) {
        int w = frame.width;
        int h = frame.height;
        byte[] data = frame.data;
        byte[] rgb = new byte[w * h * 3];
        boolean hasChroma = data.length >= w * h + w * ((h + 1) / 2);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int l = data[y * w + x] & 0xff;
                int u = 0;
                int v = 0;
                if (hasChroma) {
                    int c = w * h + (y / 2) * w + (x & ~1);
                    v = (data[c] & 0xff) - 128;
                    u = (data[c + 1] & 0xff) - 128;
                }
                int i = (y * w + x) * 3;
                rgb[i] = clamp(l + 1.402f * v);
                rgb[i + 1] = clamp(l - 0.344f * u - 0.714f * v);
                rgb[i + 2] = clamp(l + 1.772f * u);
            }
        }
        return rgb;
    }

    private static byte clamp(float value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }
}
