/*
 * Immutable record of one response's status code, cacheability, Last-Modified, Expires and ETag
 * values, built once per response for the cache.
 */
package com.pelvalia.data.cache;

/**
 * The parts of an HTTP response that the cache keeps. Dates are in milliseconds.
 */
class ResponseHeaders {

    final int statusCode;
    /**
     * False when the response said no-cache or no-store, so its file is dropped when the VM exits.
     */
    final boolean persistent;
    final long lastModified;
    final long expires;
    final String etag;

    ResponseHeaders(int status, boolean noCache, long lastModified, long expires, String etag) {
        this.statusCode = status;
        // Stored inverted, so noCache true gives persistent false.
        this.persistent = !noCache;
        this.lastModified = lastModified;
        this.expires = expires;
        this.etag = etag;
    }
}
