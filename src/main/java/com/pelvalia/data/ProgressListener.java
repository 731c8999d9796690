package com.pelvalia.data;

/**
 * A listener that is notified of progress in sending or receiving data.
 */
public interface ProgressListener {

    /**
     * This method is called to notify the implementer of the current progress,
     * bytesTransferred can be compared against totalBytes expected to calculate a percentage.
     * 
     * @param bytesTransferred The number of bytes transferred
     * @param totalBytes The total size of the transfer
     */
    void onProgress(long bytesTransferred, long totalBytes);
}
