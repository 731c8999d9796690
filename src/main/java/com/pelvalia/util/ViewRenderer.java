/*
 * Renders a layout resource offscreen into a bitmap of a fixed size. It inflates the layout,
 * applies the app font to every TextView in the tree, sets texts from a map of view id to text,
 * and then measures, lays out and draws the result into an ARGB_8888 bitmap.
 */
package com.pelvalia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class ViewRenderer {

  public static Bitmap renderLayoutToBitmap(Context context, int layoutId, int width, int height,
      Map values) {
    LinearLayout placeholder = new LinearLayout(context);
    placeholder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
        LinearLayout.LayoutParams.FILL_PARENT));
    LayoutInflater li = LayoutInflater.from(context);
    // Inflating against a parent but not attaching it lets the root keep its XML layout
    // parameters.
    View renderedLayout = li.inflate(layoutId, placeholder, false);
    applyFonts(renderedLayout);
    // Each key must be the id of a TextView in the layout; a missing id makes findViewById return
    // null, and the call then fails.
    for (Integer resId : (Set<Integer>) values.keySet()) {
      ((TextView) renderedLayout.findViewById(resId)).setText((CharSequence) values.get(resId));
    }
    // EXACTLY specs force the root to the requested pixel size, whatever its layout parameters
    // say.
    int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
    int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
    renderedLayout.measure(widthSpec, heightSpec);
    renderedLayout.layout(0, 0, width, height);
    Bitmap renderedView = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    renderedLayout.draw(new Canvas(renderedView));
    return renderedView;
  }

  public static Bitmap renderLayoutToBitmap(Context context, int layoutId, int width, int height) {
    return renderLayoutToBitmap(context, layoutId, width, height, Collections.emptyMap());
  }

  /**
   * Walks the tree depth-first; views that are neither TextView nor ViewGroup are left alone.
   */
  public static void applyFonts(View view) {
    if (view instanceof TextView) {
      FontHelper.applyFont((TextView) view);
    } else if (view instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup) view;
      int childCount = viewGroup.getChildCount();
      for (int i = 0; i < childCount; i++) {
        applyFonts(viewGroup.getChildAt(i));
      }
    }
  }
}
