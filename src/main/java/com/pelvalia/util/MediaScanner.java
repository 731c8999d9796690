/*
 * Scans one file into the media store. The constructor connects, the connect callback starts the
 * scan of the stored path and mime type, and the completion callback reports to the optional
 * listener before disconnecting.
 */
package com.pelvalia.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private static final String TAG = MediaScanner.class.getSimpleName();

    private final String filePath;
    private final String mimeType;
    private final MediaScannerConnection connection;
    private final ScanCompletionListener listener;

    public MediaScanner(Context context, String filePath, String mimeType, ScanCompletionListener listener) {
        this.listener = listener;
        this.filePath = filePath;
        this.mimeType = mimeType;
        connection = new MediaScannerConnection(context, this);
        connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        connection.scanFile(filePath, mimeType);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        if (listener != null) {
            listener.onScanCompleted(path, uri);
        }
        // Ends the connection after this single scan, so each instance scans once.
        connection.disconnect();
    }

}
