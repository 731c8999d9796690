/*
 * LinearLayout that lays out and draws its children rotated by a Surface rotation value taken from
 * an OrientationSource. For 90 and 270 it measures and lays out its children with width and height
 * swapped. updateTransform then builds rotationMatrix, which maps view coordinates into the
 * children's frame, and inverseMatrix, which maps back. Drawing and dirty rectangles go through
 * the inverse matrix and touches through the forward one. The source is held weakly, and the view
 * registers as its listener on attach or when the source is set and unregisters on detach.
 */
package com.pelvalia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewParent;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

public class RotateLayout extends LinearLayout implements OrientationListener {
    private static final String LOG_TAG = RotateLayout.class.getSimpleName();

    private Matrix rotationMatrix = new Matrix();
    private Matrix inverseMatrix = new Matrix();
    private RectF mappedRect = new RectF();

    /**
     * Weak, so the view does not keep the source alive; registration steps skip quietly once it
     * has been collected.
     */
    private WeakReference observerRef;
    private int sizeWidth;
    private int sizeHeight;
    /**
     * Starts at 90, so dimensions are swapped until a source reports another rotation.
     */
    private int rotation = Surface.ROTATION_90;

    public RotateLayout(Context context) {
        this(context, null);
    }

    public RotateLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        setBackgroundResource(android.R.color.transparent);

        setOrientation(LinearLayout.VERTICAL);
        setClipChildren(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Detaches from the previous source first; null only detaches, and registering applies the
     * source's current rotation at once.
     */
    public void setRotationObserver(OrientationSource observer) {
        if (observer == null) {
            unregisterObserver();
            observerRef = null;
            return;
        }

        unregisterObserver();
        observerRef = new WeakReference(observer);
        registerObserver();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerObserver();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterObserver();
    }

    private void registerObserver() {
        if (observerRef == null) {
            return;
        }

        OrientationSource observerSource = (OrientationSource) observerRef.get();
        if (observerSource == null) {
            return;
        }

        observerSource.addOrientationListener(this);
        setRotation(observerSource.getOrientation());
    }

    private void unregisterObserver() {
        if (observerRef == null) {
            return;
        }

        OrientationSource observerSource = (OrientationSource) observerRef.get();
        if (observerSource == null) {
            return;
        }

        observerSource.removeOrientationListener(this);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw under inverseMatrix; restoreToCount keeps the transform from leaking into
        // later drawing.
        int layerCount = canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.concat(inverseMatrix);

        super.dispatchDraw(canvas);
        canvas.restoreToCount(layerCount);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (isRotated90()) {
            // Example: bounds (0, 0, 1080, 1920) are passed on as (0, 0, 1920, 1080), so the
            // children are laid out in the rotated frame.
            super.onLayout(changed, t, l, b, r);
        } else {
            super.onLayout(changed, l, t, r, b);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isRotated90()) {
            // The specs are swapped for the children; updateTransform then swaps the measured size
            // back into the parent's frame.
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        updateTransform();
    }

    protected void updateTransform() {
        if (isRotated90()) {
            // After this swap, the measured width and height are this view's size in the parent's
            // frame, which the translations below use.
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        }
        // For ROTATION_90, a point (x, y) maps to (H - y, x), where H is the measured height; for
        // example, (0, 0) on a 1080x1920 view becomes (1920, 0) in the children's frame.
        rotationMatrix.reset();
        switch (rotation) {
        case Surface.ROTATION_0:
            break;

        case Surface.ROTATION_90:
            rotationMatrix.setRotate(90);
            rotationMatrix.postTranslate(getMeasuredHeight(), 0);
            break;

        case Surface.ROTATION_180:
            rotationMatrix.setRotate(180);
            rotationMatrix.postTranslate(getMeasuredWidth(), getMeasuredHeight());
            break;

        case Surface.ROTATION_270:
            rotationMatrix.setRotate(270);
            rotationMatrix.postTranslate(0, getMeasuredWidth());
            break;
        }
        // The inverse maps the children's frame back to view coordinates and is used for drawing
        // and dirty rectangles.
        rotationMatrix.invert(inverseMatrix);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A copy is rotated and dispatched so the caller's event keeps its own coordinates, and
        // the copy is recycled after dispatch.
        MotionEvent newEvent = MotionEvent.obtain(event);
        float[] points = new float[2];
        points[0] = event.getX();
        points[1] = event.getY();
        rotationMatrix.mapPoints(points);

        newEvent.setLocation(points[0], points[1]);
        boolean handled = super.dispatchTouchEvent(newEvent);
        newEvent.recycle();
        return handled;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        // Trackball deltas are turned a quarter turn in place, (dx, dy) to (-dy, dx), whatever the
        // rotation field holds.
        event.setLocation(-event.getY(), event.getX());
        return super.dispatchTrackballEvent(event);
    }

    /**
     * The child's dirty rectangle is moved into the children's frame, mapped back to view
     * coordinates, rounded outward so no partly covered pixel is missed, and invalidated here;
     * returning null ends the framework's walk up the parent chain.
     */
    public ViewParent invalidateChildInParent(int[] location, Rect r) {
        r.offset(location[0], location[1]);
        mappedRect.set(r);
        inverseMatrix.mapRect(mappedRect);
        mappedRect.roundOut(r);
        invalidate(r);
        return null;
    }

    public void onOrientationChanged(int rotation) {
        setRotation(rotation);
    }

    /**
     * Calls with an unchanged value are ignored; otherwise a new layout is requested, and
     * postInvalidate queues the redraw through the UI thread's message loop.
     */
    public void setRotation(int rotation) {
        if (this.rotation == rotation) {
            return;
        }

        this.rotation = rotation;
        requestLayout();
        postInvalidate();
    }

    public int getLayoutRotation() {
        synchronized (this) {
            return rotation;
        }
    }

    /**
     * True for 90 and 270, the rotations that swap width and height.
     */
    private boolean isRotated90() {
        synchronized (this) {
            return ((rotation == Surface.ROTATION_90) ||
                  (rotation == Surface.ROTATION_270));
        }
    }
}
