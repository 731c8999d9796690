/*
 * Receives the outcome of DiskCache.trimCache: the sizes after a trim, or a notice that trimming
 * was skipped while offline.
 */
package com.pelvalia.data.cache;

interface CacheTrimListener {

    public void onTrimmed(long currentSize, long targetSize, long freedSize);

    public void onCacheDisabled();

}
