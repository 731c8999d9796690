package com.pelvalia.overlay;

import android.view.MotionEvent;

import com.pelvalia.render.anim.ModelMatrix;

import javax.microedition.khronos.opengles.GL10;

/**
 * Groups the four images of a POI icon and forwards draw calls
 * onto the appropriate renderable.
 */
public class IconGroupRenderable implements Renderable {

  /**
   * In ContentManager.setLayer these are filled small, medium, large and focused, in that order.
   */
  private IconRenderable slotOne;
  private IconRenderable slotTwo;
  private IconRenderable slotThree;
  private IconRenderable slotFour;

  public IconGroupRenderable(IconRenderable one, IconRenderable two,
      IconRenderable three, IconRenderable four) {
    slotOne = one;
    slotTwo = two;
    slotThree = three;
    slotFour = four;
  }

  @Override
  public int getZOrder() {
    return 2;
  }

  @Override
  public float rayIntersect(float[] rayOrigin, float[] rayDirection,
      ModelMatrix matrix) {
    // Hit testing always uses slot one, whichever image is currently drawn.
    return slotOne.rayIntersect(rayOrigin, rayDirection, matrix);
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
      slotFour.draw(g, matrix, alpha, brightness, focused, sizeIndex);
    } else {
      switch (sizeIndex) {
      case 0:
        slotOne.draw(g, matrix, alpha, brightness, focused, sizeIndex);
        break;
      case 1:
        slotTwo.draw(g, matrix, alpha, brightness, focused, sizeIndex);
        break;
      case 2:
        slotThree.draw(g, matrix, alpha, brightness, focused, sizeIndex);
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
    // All four slots must be non-null.
    slotOne.reset();
    slotTwo.reset();
    slotThree.reset();
    slotFour.reset();
  }
}
