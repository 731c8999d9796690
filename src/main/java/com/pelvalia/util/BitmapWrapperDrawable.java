package com.pelvalia.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A {@link Drawable} that wraps a {@link Bitmap}.
 * <p>
 * Several methods are not supported on purpose.
 */
public class BitmapWrapperDrawable extends Drawable {
  /**
   * Must be non-null, because draw and all size methods dereference it.
   */
  private final Bitmap bitmap;

  public BitmapWrapperDrawable(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  @Override
  public void draw(Canvas canvas) {
    // Draws at the canvas origin with no paint, so bounds, alpha and color filter have no effect.
    canvas.drawBitmap(bitmap, 0, 0, null);
  }

  @Override
  public void setAlpha(int alpha) {
    // Unsupported.
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    // Unsupported.
  }

  @Override
  public int getOpacity() {
    // Reported as translucent regardless of the bitmap's content.
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  public int getIntrinsicWidth() {
    return bitmap.getWidth();
  }

  @Override
  public int getIntrinsicHeight() {
    return bitmap.getHeight();
  }

  @Override
  public int getMinimumWidth() {
    return bitmap.getWidth();
  }

  @Override
  public int getMinimumHeight() {
    return bitmap.getHeight();
  }

  /**
   * Returns the {@link Bitmap} that this drawable wraps.
   */
  public Bitmap getBitmap() {
    return bitmap;
  }
}
