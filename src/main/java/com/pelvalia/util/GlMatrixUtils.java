package com.pelvalia.util;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GlMatrixUtils {
  private static final String TAG = GlMatrixUtils.class.getSimpleName();
  /**
   * Field of view, in radians.
   */
  public static final float FOV_RADIANS = (float) Math.toRadians(30f);
  /**
   * 0.26179939560137916 rad is half of FOV_RADIANS (15°); its tangent ≈ 0.268, so the scale ≈
   * 0.536.
   */
  public static final float PROJECTION_SCALE = (float) Math.tan(0.26179939560137916) / 0.5f;

  /**
   * The following is for {@link GlMatrixUtils#unproject} utils method.
   */
  private static final float[] scratch = new float[4 * 4 * 2 + 4 * 2];

  /**
   * Uses a shared scratch float buffer of (4 * 4 * 2 + 4 * 2) entries so we don't end up creating the array inside the method.
   * Converts window coordinates x, y, z to object coordinates x, y, z
   *
   * @return 1 on success, 0 if the point cannot be unprojected
   */
  public static int unproject(float winx, float winy, float winz, float[] modelMatrix, int modelMatrixOffset, float[] projectionMatrix, int projectionMatrixOffset, int[] viewPort,
      int viewPortOffset, float[] objCoord3dOut, int objCoord3dOutOffset) {
    /* Transformation matrices */
    int objMatrixOffset = 0;
    // Scratch layout: 0–15 inverse, 16–31 product, 32–35 input vector, 36–39 output vector, 40
    // floats in all. Because the buffer is shared static state, calls must not run concurrently.
    int projMatrixOffset = 4 * 4;

    int in4To8vectorOffset = 32;
    int out4To8vectorOffset = 32 + 4;

    /* Transformation of normalized coordinates between -1 and 1 */
    scratch[0 + in4To8vectorOffset] = (winx - (float) viewPort[viewPortOffset]) * 2.0f / (float) viewPort[viewPortOffset + 2] - 1.0f;
    // Maps the viewport to -1..1: with viewport (0,0,800,480), winx 400 and winy 240 give 0 and 0.
    // winz maps 0..1 to -1..1.
    scratch[1 + in4To8vectorOffset] = (winy - (float) viewPort[viewPortOffset + 1]) * 2.0f / (float) viewPort[viewPortOffset + 3] - 1.0f;
    scratch[2 + in4To8vectorOffset] = 2.0f * winz - 1.0f;
    scratch[3 + in4To8vectorOffset] = 1.0f;

    /* Objects coordinates */
    Matrix.multiplyMM(scratch, projMatrixOffset, projectionMatrix, projectionMatrixOffset, modelMatrix, modelMatrixOffset);

    Matrix.invertM(scratch, objMatrixOffset, scratch, projMatrixOffset);

    Matrix.multiplyMV(scratch, out4To8vectorOffset, scratch, objMatrixOffset, scratch, in4To8vectorOffset);
    // A zero w places the point at infinity, so nothing is written to the output.
    if (scratch[3 + out4To8vectorOffset] == 0.0) return 0;
    objCoord3dOut[objCoord3dOutOffset] = scratch[0 + out4To8vectorOffset] / scratch[3 + out4To8vectorOffset];
    objCoord3dOut[objCoord3dOutOffset + 1] = scratch[1 + out4To8vectorOffset] / scratch[3 + out4To8vectorOffset];
    objCoord3dOut[objCoord3dOutOffset + 2] = scratch[2 + out4To8vectorOffset] / scratch[3 + out4To8vectorOffset];
    return 1;
  }

  private static final float NEAR = 10;
  private static final float FAR = 20000;
  /**
   * Fills the given 4x4 matrix with a projection for a view of the given size,
   * scaled and translated by the given values.
   */
  public static void buildOrthoMatrix(float[] orthoM, int width, int height, float horizontalScale, float verticalScale, float translateX, float translateY) {
    // Column-major. Elements 10, 11, 14 and 15 have the perspective form with NEAR 10 and FAR
    // 20000, so element 10 ≈ -1.001, element 14 ≈ -20.01, and clip w is -z. With width 800 and
    // scale 1, element 0 is 2/800 = 0.0025; translateX 400 gives 0 in element 8. Element 5 is
    // negative because top - bottom = -height, which flips y.
    float left = 0;
    float top = 0;
    float right = width;
    float bottom = height;
    orthoM[0] = horizontalScale * (2f / (right - left));
    orthoM[1] = 0;
    orthoM[2] = 0;
    orthoM[3] = 0;

    orthoM[4] = 0;
    orthoM[5] = verticalScale * (2f / (top - bottom));
    orthoM[6] = 0;
    orthoM[7] = 0;

    orthoM[8] = (-2 * translateX + right + left) / (right - left);
    orthoM[9] = (-2 * translateY + top + bottom) / (top - bottom);
    orthoM[10] = (FAR + NEAR) / (NEAR - FAR);
    orthoM[11] = -1;

    orthoM[12] = 0;
    orthoM[13] = 0;
    orthoM[14] = -2 * NEAR * FAR / (FAR - NEAR);
    orthoM[15] = 0;
  }

  /**
   * Captures the current content of the current bound glRenderBuffer into a bitmap.
   * 
   * @param w width.
   * @param h height.
   */
  public static Bitmap captureScreen(int x, int y, int w, int h, GL10 gl) {
    // Reads y + h full rows from row 0, then copies the h rows from row y in reverse order, since
    // GL rows start at the bottom and Bitmap rows at the top.
    int glPixels[] = new int[w * (y + h)];
    int bitmapPixels[] = new int[w * h];
    IntBuffer ib = IntBuffer.wrap(glPixels);
    ib.position(0);
    gl.glReadPixels(x, 0, w, y + h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
    int pix;
    for (int i = 0, sourceRowStart, targetRowStart, value; i < h; i++) {
      sourceRowStart = (y + i) * w;
      targetRowStart = (h - i - 1) * w;
      for (int j = 0; j < w; j++) {
        pix = glPixels[sourceRowStart + j];
        // Swap the red and blue channels
        value = (pix & 0xff00ff00) | ((pix << 16) & 0x00ff0000) | ((pix >> 16) & 0x000000ff);
        // When DeviceQuirks.milestone is set the pixel is copied without the swap; the row flip
        // still applies.
        if (DeviceQuirks.milestone) {
          bitmapPixels[targetRowStart + j] = pix;
        } else {
          bitmapPixels[targetRowStart + j] = value;
        }
      }
    }
    Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    bm.setPixels(bitmapPixels, 0, w, 0, 0, w, h);
    return bm;
  }
}
