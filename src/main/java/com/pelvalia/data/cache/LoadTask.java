/*
 * Loads one cache key on a worker thread for every LoadRequest waiting on it. run checks the
 * stored metadata and the disk file to choose the cached copy, a refresh fetch or a first
 * download; network replies come back through onResponse or onError. On completion the key is
 * removed from pendingTasks and each waiter is served from disk or told the file is missing.
 * Cancellation and interruption are checked before each step, and abortIfCancelled also removes
 * the key.
 */
package com.pelvalia.data.cache;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

class LoadTask implements FetchCallback, Runnable {

    final ImageManager manager;
    /**
     * Requests waiting for this key, without duplicates by LoadRequest.equals.
     */
    private final ArrayList waiters;    
    private String key;
    private boolean cancelled;

    public LoadTask(ImageManager manager, String key, LoadRequest loadRequest) {
        this.manager = manager;
        this.cancelled = false;
        this.waiters = new ArrayList();
        this.key = key;
        
        // The first request joins at construction, before the task is submitted.
        addRequest(loadRequest);
    }

    public void addRequest(LoadRequest request) {
        if (!waiters.contains(request)) {
            waiters.add(request);
        }
    }
    
    /**
     * Sets the flag read by abortIfCancelled and interrupts the thread that calls this method.
     */
    public void cancel() {
        cancelled = true;
        Thread.currentThread().interrupt();
    }
    
    /**
     * No metadata gives a first download. With metadata, a missing disk file or an expired entry
     * while online gives a fetch, and diskok tells the fetcher whether a cached copy exists.
     * Otherwise the cached file is used; e.g. expired while offline with the file present serves
     * the stale copy.
     */
    public void run() {

        if (abortIfCancelled())
        {
            return;
        }

        CacheEntry cEntry = manager.metadataStore.load(key);
        
        if (cEntry != null) {
            boolean diskok = manager.diskCache.contains(key);
            if ((cEntry.isExpired() && !ImageManager.isOffline()) || !diskok) {
                if (abortIfCancelled()) return;
                manager.networkFetcher.fetch(key, cEntry, this, diskok);
            } else {
                if (abortIfCancelled()) return;
                notifyCached(key);
            }
        } else {
            if (abortIfCancelled()) return;
            manager.networkFetcher.load(key, this, false);
        }
    }
    
    /**
     * Removes the key so a later request starts a new task; waiting requests are not notified.
     */
    private boolean abortIfCancelled() {
        if (cancelled || Thread.currentThread().isInterrupted())
        {
            synchronized (manager.pendingTasks) {
                manager.pendingTasks.remove(key);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onResponse(String url, InputStream is, ResponseHeaders headerInfo) {
        
        // A cancelled task drops the reply and the stream unread.
        if (abortIfCancelled())
        {
            return;
        }
        try {
            // if blob exists and the server returns 304, do not update blob
            if (headerInfo.statusCode != 304 || !manager.diskCache.contains(url)) {
                manager.diskCache.putStream(url, is, headerInfo.persistent);
            }

            // update metadata
            manager.metadataStore.store(url, headerInfo);
            notifyCached(url);

        }
        catch (IOException e) {
            // A write failure reports the key as missing to every waiter.
            onError(url);
        }
    }

    private void notifyCached(String url) {
        notifyRequests(url, true);
    }

    @Override
    public void onError(String url) {
        notifyRequests(url, false);
    }

    @SuppressWarnings("unchecked")
    public void notifyRequests(String key, boolean success) {
        // Removed before notifying, so a later request starts a new task instead of joining this one.
        synchronized (manager.pendingTasks) {
            // Waiters are served after the key leaves the map.
            manager.pendingTasks.remove(key);
        }
        if (success) {
            for (LoadRequest request : (ArrayList<LoadRequest>) waiters) {
                if (request.hasCallback()) {
                    // Each waiter opens its own stream from disk, and loadFile may still report
                    // the file missing.
                    manager.diskCache.loadFile(key, request);
                }
            } 
        } else {
            for (LoadRequest request : (ArrayList<LoadRequest>) waiters) {
                if (request.hasCallback()) {
                    request.onFileMissing(key);
                }
            }
        }
        // Cleared so the waiters are not served twice by this task.
        waiters.clear();
    }

}
