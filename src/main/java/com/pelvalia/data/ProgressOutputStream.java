/*
 * Counts the bytes passed through to a wrapped stream and reports the running total, with a fixed
 * expected length, after each write.
 */
package com.pelvalia.data;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends FilterOutputStream {

    private final ProgressListener listener;
    private long bytesWritten;
    /**
     * The expected total may be negative when the entity cannot tell its length.
     */
    private long totalLength;

    public ProgressOutputStream(OutputStream out, ProgressListener listener, long totalLength) {
        super(out);
        this.listener = listener;
        this.bytesWritten = 0L;
        this.totalLength = totalLength;
    }

    /**
     * Overriding the block write keeps each buffer as one write on the wrapped stream and one
     * progress call, rather than a call per byte. Writes of 4096 and then 100 bytes report 4096
     * and then 4196.
     */
    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        out.write(buffer, offset, length);
        bytesWritten += length;
        if (listener != null) {
            listener.onProgress(bytesWritten, totalLength);
        }
    }

    @Override
    public void write(int oneByte) throws IOException {
        out.write(oneByte);
        bytesWritten++;
        if (listener != null) {
            listener.onProgress(bytesWritten, totalLength);
        }
    }

}
