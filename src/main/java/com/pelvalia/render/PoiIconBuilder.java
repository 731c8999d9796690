/*
 * Builds one ARGB icon bitmap by drawing layers onto a canvas in this order: tinted border,
 * shadow, colored disc, a partly cleared inner disc, then glow. The output takes the glow bitmap's
 * size. Each source bitmap is recycled right after it is drawn.
 */
package com.pelvalia.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;

import com.pelvalia.player.R;

/**
 * Composes a POI icon bitmap from the glow, shadow and border drawables,
 * tinting the border and filling the center with the given colors.
 */
public class PoiIconBuilder {

	public static Bitmap createPoiIcon(Context context, int blockSize, int backgroundColor, int borderColor) {

		Bitmap iconGlow = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.poi_icon_glow);
		Bitmap iconShadow = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.poi_icon_shadow);
		Bitmap iconBorder = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.poi_icon_border);

		// The glow's size sets the canvas; the border and shadow are drawn at the origin and
		// clipped to it.
		int iconSize = iconGlow.getWidth();
		int iconHeight = iconGlow.getHeight();

		Bitmap combinedIcon = Bitmap.createBitmap(iconSize, iconHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(combinedIcon);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		paint.setAlpha(178);
		// SRC_IN keeps the border's alpha shape but paints it in borderColor, at 178/255, about 70
		// % opacity.
		paint.setColorFilter(new PorterDuffColorFilter(borderColor, PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(iconBorder, 0, 0, paint);
		iconBorder.recycle();

		paint.setAlpha(255);
		paint.setColorFilter(null);
		canvas.drawBitmap(iconShadow, 0, 0, paint);
		iconShadow.recycle();

		// setColor also replaces the alpha with backgroundColor's own alpha; integer halves put a
		// 101-pixel icon's center at 50.
		paint.setColor(backgroundColor);
		canvas.drawCircle(iconSize/2, iconHeight/2, 53, paint);

		paint.setAlpha(76); // 30 %
		// XOR with a 30 % opaque source leaves about 70 % coverage where the disc below is opaque.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
		canvas.drawCircle(iconSize/2, iconHeight/2, 30, paint);

		paint.setAlpha(255);
		paint.setXfermode(null);
		canvas.drawBitmap(iconGlow, 0, 2, paint);
		iconGlow.recycle();

		return combinedIcon;
	}

}
