// Stands in for the device's camera: Robolectric's ShadowCamera, which also keeps the camera the SDK
// opened so a test or driver can focus it and feed it preview frames made from a picture.
package com.pelvalia.stubs.shadows;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The open camera, and NV21 frames of a picture as the camera would deliver them.
 */
@Implements(value = Camera.class)
public class DeviceCamera extends ShadowCamera {

    private static Camera openCamera;

    @RealObject
    private Camera realCamera;

    @Implementation
    protected static Camera open() {
        // Camera 0 is always opened here, whereas Android's Camera.open() opens the first
        // back-facing camera and returns null when the device has none.
        return open(0);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        openCamera = ShadowCamera.open(cameraId);
        return openCamera;
    }

    @Override
    @Implementation
    protected void release() {
        super.release();
        if (openCamera == realCamera) {
            openCamera = null;
        }
    }

    /**
     * The camera the SDK has open, or null.
     */
    public static Camera getOpenCamera() {
        return openCamera;
    }

    /**
     * Hands a frame to the open camera's preview callback; false when no camera is open.
     */
    public static boolean feedFrame(byte[] nv21) {
        if (openCamera == null) {
            return false;
        }
        ((ShadowCamera) Shadow.extract(openCamera)).invokePreviewCallback(nv21);
        return true;
    }

    /**
     * Ends the autofocus run the SDK asked for; false when none is pending.
     */
    public static boolean finishAutoFocus(boolean success) {
        if (openCamera == null || !((ShadowCamera) Shadow.extract(openCamera)).hasRequestedAutoFocus()) {
            return false;
        }
        ((ShadowCamera) Shadow.extract(openCamera)).invokeAutoFocusCallback(success, openCamera);
        return true;
    }

    /**
     * The picture stretched over a frame of the open camera's preview size (640x480 when none is
     * open), in NV21.
     */
    public static byte[] frameOf(File picture) throws IOException {
        int width = 640;
        int height = 480;
        if (openCamera != null) {
            Camera.Size size = openCamera.getParameters().getPreviewSize();
            width = size.width;
            height = size.height;
        }
        BufferedImage image = ImageIO.read(picture);
        if (image == null) {
            throw new IOException("Not a picture: " + picture);
        }
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        scaled.createGraphics().drawImage(image, 0, 0, width, height, null);
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = scaled.getRGB(x, y);
                int r = (rgb >> 16) & 0xff;
                int g = (rgb >> 8) & 0xff;
                int b = rgb & 0xff;
                nv21[y * width + x] = (byte) ((299 * r + 587 * g + 114 * b) / 1000);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int c = width * height + (y / 2) * width + x;
                    nv21[c] = (byte) Math.max(0, Math.min(255, 128 + (500 * r - 419 * g - 81 * b) / 1000));
                    nv21[c + 1] = (byte) Math.max(0, Math.min(255, 128 + (-169 * r - 331 * g + 500 * b) / 1000));
                }
            }
        }
        return nv21;
    }
}
