package com.pelvalia.util;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Some static utilities for common operations on streams.
 */
public final class StreamUtils {

    /**
     * Copies until end of input and returns the number of bytes copied. Neither stream is flushed
     * or closed here.
     */
    public static long copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[4096];
        long total = 0;
        int read;
        while ((read = is.read(buf)) != -1) {
            os.write(buf, 0, read);
            total += read;
        }
        return total;
    }

    /** Close a stream, ignoring failures that occur.  Errors are logged. */
    public static void closeQuietly(final Closeable closeable) {
        try {
            // A null argument is a no-op. Only IOException is caught, and it is logged.
            if (closeable != null)
                closeable.close();
        } catch (IOException e) {
            Log.e("IOUtilities", "Could not close stream", e);
        }
    }
    
}
