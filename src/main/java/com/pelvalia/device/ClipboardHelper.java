/*
 * Copies text to the system clipboard, using the content clipboard class on Honeycomb and later
 * and the older text clipboard class below it; both come from the same service name.
 */
package com.pelvalia.device;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

public class ClipboardHelper {

	@SuppressWarnings("deprecation")
	public static void copyToClipboard(Context context, String text) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		} else {
			android.text.ClipboardManager clipboard = 
				(android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		}
	}
	
}
