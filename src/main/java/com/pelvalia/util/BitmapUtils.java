/*
 * Composes bitmaps for display: it frames a photo inside a group mask and border, decodes a file
 * downsampled toward a target size, and draws a drop shadow under a bitmap. The two drawing
 * methods recycle the bitmap they are given, so callers must not use it afterwards. The decode
 * method reads the file twice, first for its size and then for its pixels, reopening it by path in
 * between.
 */
package com.pelvalia.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.pelvalia.player.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class BitmapUtils {

    /**
     * The output takes the mask's size. The mask is drawn first so that the SRC_ATOP photo shows
     * only where the mask has pixels, and the border goes on top with a plain paint. The photo is
     * stretched into the rect from (2,2) to (148,72) dp, so at density 2 that is pixels 4,4 to
     * 296,144. A null or already recycled source gives a framed, empty mask.
     */
    public static Bitmap frameWithGroupMask(Bitmap sourceBitmap, Resources r) {
        Bitmap maskBitmap = BitmapFactory.decodeResource(r, R.drawable.group_mask);
        float density = r.getDisplayMetrics().density;
        Bitmap finalBitmap = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBitmap);
        Paint paint = new Paint();
        // temp bitmap with photo masked
        canvas.drawBitmap(maskBitmap, 0, 0, paint);
        // The mask's pixels are already copied onto the canvas, so it can be freed here.
        maskBitmap.recycle();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        paint.setFilterBitmap(true);
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            final float dx0 = 2f;
            final float dy0 = 2f;
            final float dx1 = 148f;
            final float dy1 = 72f;
            int thumbWidth = sourceBitmap.getWidth();
            int thumbHeight = sourceBitmap.getHeight();
            canvas.drawBitmap(sourceBitmap, new Rect(0, 0, thumbWidth, thumbHeight), new RectF(dx0 * density, dy0 * density, dx1 * density, dy1 * density), paint);
            sourceBitmap.recycle();
        }
        Bitmap borderBitmap = BitmapFactory.decodeResource(r, R.drawable.group_border);
        canvas.drawBitmap(borderBitmap, 0, 0, new Paint());
        borderBitmap.recycle();
        return finalBitmap;
    }

    /**
     * The sample size is longestSide / desired, lowered by one when above 1 and raised to 1 when
     * below, so the decode stays a little larger than requested. For 1600x1200 with desired 400:
     * 1600 / 400 = 4, which becomes 3. desired must be non-zero. The given stream is always
     * closed.
     */
    public static synchronized Bitmap decodeSampled(FileInputStream fis, String path, int desired) {
        if (fis == null) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(fis, null, options);

        int longestSide = options.outWidth > options.outHeight ? options.outWidth : options.outHeight;
        int sampleSize = longestSide / desired;

        if (sampleSize > 1) {
            sampleSize -= 1;
        } else if (sampleSize < 1) {
            sampleSize = 1;
        }

        // The bounds pass consumed the first stream, so it is closed and the file is opened again
        // from path, which must name the same file. If it can't be reopened, null is returned.
        StreamUtils.closeQuietly(fis);
        try {
            fis = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);
        StreamUtils.closeQuietly(fis);

        return bitmap;
    }

    /**
     * Draws the bitmap over a shadow drawable that spans the bottom band. For w=100, h=80,
     * shadowSize=10 the output is 110x85, the shadow fills (0,75)-(110,85) and the bitmap sits at
     * (5,0)-(105,80).
     */
    public static Bitmap addShadow(Bitmap bitmap, int shadowSize, Resources r) {
        if (bitmap == null) {
            return null;
        }
        final Drawable dropShadow = r.getDrawable(R.drawable.shadow_clue_gallery);
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();

        Bitmap output = Bitmap.createBitmap(w + shadowSize, h + shadowSize / 2, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        Canvas c = new Canvas(output);
        dropShadow.setBounds(new Rect(0, h - shadowSize / 2, w + shadowSize, h + shadowSize / 2));
        dropShadow.draw(c);

        c.drawBitmap(bitmap, null, new Rect(shadowSize / 2, 0, w + shadowSize / 2, h), paint);
        bitmap.recycle();
        bitmap = null;
        paint = null;
        return output;
    }
}
