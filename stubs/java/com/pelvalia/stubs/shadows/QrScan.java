// Part of the stand-in for the native library Helios: finds and decodes a QR code in an NV21 frame
// with zxing, for the tracker and ImageUtil stand-ins.
package com.pelvalia.stubs.shadows;

import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.detector.Detector;

import java.util.EnumMap;
import java.util.Map;

/**
 * A QR code found in a frame: its content and where it lies.
 */
final class QrScan {

    final String text;
    final float centerX;
    final float centerY;
    /** Side of the whole code, quiet zone excluded, in frame pixels. */
    final float side;
    /** Share of the frame the code covers. */
    final float coverage;

    private QrScan(String text, float centerX, float centerY, float side, float coverage) {
        this.text = text;
        this.centerX = centerX;
        this.centerY = centerY;
        this.side = side;
        this.coverage = coverage;
    }

    /**
     * The QR code in the frame's luminance, or null when none is found and decoded.
     */
    static QrScan find(byte[] nv21, int width, int height) {
        if (nv21 == null || nv21.length < width * height) {
            return null;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            BitMatrix bits = new HybridBinarizer(
                    new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false)).getBlackMatrix();
            DetectorResult detected = new Detector(bits).detect(hints);
            String text = new Decoder().decode(detected.getBits(), hints).getText();
            // Finder pattern centres: bottom left, top left, top right; they lie 3.5 modules in.
            ResultPoint[] points = detected.getPoints();
            int modules = detected.getBits().getHeight();
            float ax = points[2].getX() - points[1].getX();
            float ay = points[2].getY() - points[1].getY();
            float bx = points[0].getX() - points[1].getX();
            float by = points[0].getY() - points[1].getY();
            float scale = (float) modules / (modules - 7);
            float area = Math.abs(ax * by - ay * bx) * scale * scale;
            float centerX = (points[0].getX() + points[2].getX()) / 2;
            float centerY = (points[0].getY() + points[2].getY()) / 2;
            return new QrScan(text, centerX, centerY, (float) Math.sqrt(area),
                    Math.min(1.0f, area / (width * height)));
        } catch (ReaderException e) {
            return null;
        }
    }
}
