/*
 * Decides once per process whether the two Dosis font files exist under assets/fonts and, if so,
 * sets the bold one on text views; both the check result and the typeface are cached in static
 * fields.
 */
package com.pelvalia.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class FontHelper {
  public static boolean available;
  public static boolean checked;
  private static Typeface fontTypeface;

  /**
   * Applies the font to the given TextView.
   */
  public static void applyFont(TextView textView) {
    if (checkFontsAvailable(textView.getContext())) {
      textView.setTypeface(getTypeface(textView.getContext()));
    }
  }

  /**
   * Returns true if fonts are available to be used, false otherwise.
   */
  public static boolean checkFontsAvailable(Context context) {
    // Once checked is set, the asset folder is never listed again, so fonts added later are not
    // picked up until the process restarts.
    if (checked) {
      return available;
    }
    try {
      String[] files = context.getAssets().list("fonts");
      List fileList = Arrays.asList(files);
      available = fileList.contains("Dosis-Bold.ttf") && fileList.contains("Dosis-SemiBold.ttf");
    } catch (IOException e) {
      available = false;
    }
    checked = true;
    return available;
  }

  public static Typeface getTypeface(Context context) {
    // Only Dosis-Bold is loaded, although the check above requires both files to be present.
    if (fontTypeface == null) {
      fontTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis-Bold.ttf");
    }
    return fontTypeface;
  }
}
