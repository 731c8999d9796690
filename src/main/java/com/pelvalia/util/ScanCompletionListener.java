/*
 * Callback that gets the path and media-store uri of a finished scan.
 */
package com.pelvalia.util;

import android.net.Uri;

public interface ScanCompletionListener {

    public void onScanCompleted(String path, Uri uri);
}
