/*
 * ImageView that can skip drawing entirely and that drops requestLayout calls made while
 * setImageDrawable runs, using a flag guarded by the view's monitor. Bitmaps are wrapped in
 * BitmapWrapperDrawable, and passing null to setImageBitmap detaches and recycles the current
 * bitmap instead.
 */
package com.pelvalia.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelvalia.util.BitmapWrapperDrawable;
import com.pelvalia.util.LogTags;

public class OurImageView extends ImageView {
    public static final String LOG_TAG = LogTags.tagFor(OurImageView.class);
    private boolean drawableSetting = false;
    /**
     * Read under the lock in onDraw; when false, the view draws nothing.
     */
    private boolean drawingEnabled = true;

    public OurImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public OurImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public OurImageView(Context context) {
        this(context, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (this) {
            if (!drawingEnabled) {
                return;
            }
        }
        super.onDraw(canvas);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Null means recycle the current bitmap, and recycleBitmap also clears the drawable.
        if (null == bitmap) {
            recycleBitmap();
        } else {
            setImageDrawable(new BitmapWrapperDrawable(bitmap));
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // requestLayout calls made from inside super.setImageDrawable see the flag and are
        // ignored, so swapping images, even of another size, does not start a layout pass.
        synchronized (this) {
            drawableSetting = true;
        }
        super.setImageDrawable(drawable);
        synchronized (this) {
            drawableSetting = false;
        }
    }

    @Override
    public void requestLayout() {
        boolean doLayout;
        synchronized (this) {
            doLayout = !drawableSetting;
        }
        if (doLayout) {
            super.requestLayout();
        }
    }

    /**
     * Does nothing without a drawable. Otherwise the drawable is detached and its callback cleared
     * before the bitmap of a BitmapDrawable or BitmapWrapperDrawable is recycled, so the view no
     * longer refers to the bitmap when it is recycled; other drawable types are only detached.
     */
    public void recycleBitmap() {
        synchronized (this) {
            Drawable drawable = getDrawable();
            if (null == drawable) {
                return;
            }
            setImageDrawable(null);
            drawable.setCallback(null);
            Bitmap bitmap = null;
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else if (drawable instanceof BitmapWrapperDrawable) {
                bitmap = ((BitmapWrapperDrawable) drawable).getBitmap();
            }
            if (null != bitmap) {
                bitmap.recycle();
            }
        }
    }
}
