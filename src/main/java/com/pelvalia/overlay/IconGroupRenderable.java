/*
 * Draws one of four icon images for a POI: the focused image when focused, otherwise the small,
 * medium or large one chosen by sizeIndex. Hit testing, drawing and reset are forwarded to the
 * member icons, while visibility, touch and release do nothing here.
 */
package com.pelvalia.overlay;

import android.view.MotionEvent;

import com.pelvalia.render.anim.ModelMatrix;

import javax.microedition.khronos.opengles.GL10;

/**
 * Groups the four images of a POI icon and forwards draw calls
 * onto the appropriate renderable.
 */
public class IconGroupRenderable implements Renderable {

  private IconRenderable smallIcon;
  private IconRenderable mediumIcon;
  private IconRenderable largeIcon;
  private IconRenderable focusedIcon;

  public IconGroupRenderable(IconRenderable small, IconRenderable medium,
      IconRenderable large, IconRenderable focused) {
    smallIcon = small;
    mediumIcon = medium;
    largeIcon = large;
    focusedIcon = focused;
  }

  @Override
  public int getZOrder() {
    // Same z-order as IconRenderable.
    return 2;
  }

  @Override
  public float rayIntersect(float[] rayOrigin, float[] rayDirection,
      ModelMatrix matrix) {
    // Hit testing always uses the small icon, whichever image is currently drawn.
    return smallIcon.rayIntersect(rayOrigin, rayDirection, matrix);
  }

  @Override
  public boolean isDirty() {
    return true;
  }

  @Override
  public boolean isHitTestable() {
    return true;
  }

  @Override
  public boolean isFullscreen() {
    return false;
  }

  @Override
  public void draw(GL10 g, ModelMatrix matrix, float alpha, float brightness,
      boolean focused, int sizeIndex) {
    // Forward the draw call onto the appropriate image
    if (focused) {
      focusedIcon.draw(g, matrix, alpha, brightness, focused, sizeIndex);
    } else {
      // sizeIndex values other than 0, 1 and 2 draw nothing.
      switch (sizeIndex) {
      case 0:
        smallIcon.draw(g, matrix, alpha, brightness, focused, sizeIndex);
        break;
      case 1:
        mediumIcon.draw(g, matrix, alpha, brightness, focused, sizeIndex);
        break;
      case 2:
        largeIcon.draw(g, matrix, alpha, brightness, focused, sizeIndex);
        break;
      }
    }
  }

  @Override
  public void setVisible(boolean visible) {
  }

  @Override
  public boolean onTouch(MotionEvent event, float[] rayOrigin,
      float[] rayDirection, int[] debugDrawTarget) {
    // Touches are never consumed by the group.
    return false;
  }

  @Override
  public boolean isLooping() {
    return false;
  }

  @Override
  public void release() {
  }

  @Override
  public void reset() {
    // Reset reaches all four images, including those not currently drawn.
    smallIcon.reset();
    mediumIcon.reset();
    largeIcon.reset();
    focusedIcon.reset();
  }
}
