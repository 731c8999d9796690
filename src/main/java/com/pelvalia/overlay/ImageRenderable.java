/*
 * Draws a bitmap as a sprite that keeps the bitmap's proportions, uploading it into a GL texture
 * in drawContent and recycling it in release.
 */
package com.pelvalia.overlay;

import android.graphics.Bitmap;
import android.opengl.GLES10;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.util.Log;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renderable that just displays a flat image.
 */
public class ImageRenderable extends AbstractSprite {
  private static final String TAG = ImageRenderable.class.getSimpleName();

  private Bitmap bitmap;

  public ImageRenderable(Bitmap bitmap) {
    // Scale is width over height, so 640x480 gives about 1.33 and 320x320 gives 1.0; a null bitmap
    // throws here before the field is set.
    super((float)bitmap.getWidth() / bitmap.getHeight());
    this.bitmap = bitmap;
  }

  @Override
  protected void drawContent(GL10 gl) {
    if (bitmap == null) return;

    int[] tex = new int[1];
    gl.glGenTextures(1, tex, 0);
    // Each call generates a texture name into the inherited textureId.
    textureId = tex[0];

    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

    gl.glEnable(GLES10.GL_TEXTURE_2D);
    gl.glBindTexture(GLES10.GL_TEXTURE_2D, textureId);
    gl.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_NEAREST);
    gl.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
    gl.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE);
    gl.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE);
    // Sides that fail isValidTextureSize are scaled to nextTextureSize once, and the scaled bitmap
    // replaces the field.
    if (!isValidTextureSize(bitmap.getWidth())
        || !isValidTextureSize(bitmap.getHeight())) {
      bitmap = Bitmap.createScaledBitmap(bitmap, nextTextureSize(bitmap.getWidth()),
          nextTextureSize(bitmap.getHeight()), true);
    }
    if (bitmap != null) {
      GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bitmap, 0);
    } else {
      Log.e(TAG, "No texture image");
    }

    int err = gl.glGetError();
    // GL errors are logged at debug level here, where IconRenderable logs them as errors.
    if (err > 0) Log.d(TAG, "GL error string: " + GLU.gluErrorString(err));
  }

  @Override
  public boolean isLooping() {
    return false;
  }

  @Override
  public void release() {
    // After release, drawContent returns at once.
    if (bitmap != null) {
      bitmap.recycle();
      bitmap = null;
    }
  }
}
