// Stands in for the native library Helios behind com.pelvalia.util.ImageUtil: QR coverage of a frame
// (zxing) and the grayscale scan JPEG (javax.imageio); replaces the static initializer that loads the
// library.
package com.pelvalia.stubs.shadows;

import com.pelvalia.util.ImageUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Image work on NV21 preview frames.
 */
@Implements(value = ImageUtil.class)
public class ShadowImageUtil {

    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * Writes the frame's luminance as a grayscale JPEG whose longest side is scaleFactor pixels.
     */
    @Implementation
    protected static boolean scaleAndWriteGrayscaleJPEG(byte[] src, int width, int height, int scaleFactor, String path,
            int quality) {
        if (src == null || src.length < width * height || scaleFactor <= 0) {
            return false;
        }
        int outWidth = width >= height ? scaleFactor : Math.max(1, width * scaleFactor / height);
        int outHeight = width >= height ? Math.max(1, height * scaleFactor / width) : scaleFactor;
        float[] pixels = Luminance.resample(src, width, 0, 0, width, height, outWidth, outHeight);
        BufferedImage image = new BufferedImage(outWidth, outHeight, BufferedImage.TYPE_BYTE_GRAY);
        int[] samples = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            samples[i] = Math.round(pixels[i]);
        }
        image.getRaster().setSamples(0, 0, outWidth, outHeight, 0, samples);

        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(Math.max(0, Math.min(100, quality)) / 100.0f);
        File file = new File(path);
        file.delete();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            if (out == null) {
                return false;
            }
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    /**
     * Share of the frame covered by a QR code that decodes; 0 when there is none.
     */
    @Implementation
    protected static float removeQRCode(byte[] src, int width, int height) {
        QrScan code = QrScan.find(src, width, height);
        return code == null ? 0.0f : code.coverage;
    }
}
