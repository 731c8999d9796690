package com.pelvalia.data.cache;

class CacheEntry {

    public final String url;
    public long timestamp;
    public long expiresAt;
    public String etag;

    public CacheEntry(String url) {
        super();
        this.url = url;
    }

    /**
     * expiresAt is in milliseconds since the epoch, as FileCache reads it back. Expiring exactly now
     * counts as expired, and the default of 0 is always expired.
     */
    public boolean isExpired() {
        long now = System.currentTimeMillis();
        return expiresAt <= now;
    }


}
