/*
 * Coordinates asynchronous loading of images, 3D models and tracking images by cache key. Each
 * load call wraps the caller's callback in a LoadRequest and, under the pendingTasks lock, either
 * joins the LoadTask already running for that key or starts a new one on a three-thread pool.
 * LoadTask then uses metadataStore, diskCache and networkFetcher to decide between the cached file
 * and the network.
 */
package com.pelvalia.data.cache;

import android.content.Context;
import android.util.Log;

import com.pelvalia.util.BoundedCache;
import com.pelvalia.util.HashHelper;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class ImageManager {

    
    private static final String TAG = ImageManager.class.getSimpleName();
    
    /**
     * Static flag read by DiskCache.trimCache and LoadTask to skip trimming and expiry refreshes.
     */
    private static boolean offline = false;
    private ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Static, so all instances share one cache of 30 entries; flushMemory clears it.
     */
    private static final BoundedCache memoryCache = new BoundedCache(30);
    private final Runnable flushTask = new FlushTask(this);

    /**
     * Maps a cache key to its running LoadTask; all access synchronizes on this map.
     */
    HashMap pendingTasks = new HashMap();
    FileCache metadataStore;
    DiskCache diskCache;
    HttpCacheLoader networkFetcher;
    
    public ImageManager(Context appContext) {

        metadataStore = new FileCache(appContext);
        diskCache = new DiskCache(appContext);
        networkFetcher = new HttpCacheLoader();
        
    }

    /**
     * The key doubles as the URL that is fetched and the id that is cached.
     */
    public void loadImage(String cacheKey, ResultCallback callback, ImageMode mode) {
        synchronized(pendingTasks) {
            enqueue(cacheKey, new LoadRequest(callback, ResourceType.IMAGE, mode));
        }
    }
    
    public void loadModel(String cacheKey, ResultCallback callback) {
        synchronized(pendingTasks) {
            enqueue(cacheKey, new LoadRequest(callback, ResourceType.MODEL));
        }
    }
    
    public void loadTrackingImage(String cacheKey, ResultCallback callback) {
        synchronized(pendingTasks) {
            enqueue(cacheKey, new LoadRequest(callback, ResourceType.TRACKING_IMAGE));
        }
    }

    /**
     * Caller must hold the pendingTasks lock. Adding to the map after execute is safe because the
     * task also takes this lock before removing its key, so its removal cannot come before this
     * put. If the pool rejects the task, the request is only logged and its callback gets no
     * result.
     */
    private void enqueue(String key, LoadRequest loadRequest) {
        LoadTask task = (LoadTask) pendingTasks.get(key);
        if (task == null) {
            try {
                task = new LoadTask(this, key, loadRequest);
                executor.execute(task);
                pendingTasks.put(key, task);
            }
            catch(RejectedExecutionException e) {
                Log.e(TAG, "error while adding new task", e);
            }
        } else {
            // A joining request equal to one already waiting is dropped by addRequest.
            task.addRequest(loadRequest);
        }
    }

    /**
     * Gives the file name used on disk for a cache id.
     */
    static String hashKey(String cacheId) {
        return HashHelper.sha1Hex(cacheId);
    }
    
    public static boolean isOffline() {
        return offline;
    }

    public void flushMemory() {
        memoryCache.clear();
    }

}
