/*
 * Wraps a caller's callback with the resource type and image mode for one load. When LoadTask
 * finds the file, onFileLoaded builds the result by type and posts a DeliverResultTask, or a
 * DeliverErrorTask if that throws; onFileMissing posts a missing-file task. Tasks go to a
 * main-thread Handler when the request was made on the main thread, and run inline on the calling
 * worker thread otherwise.
 */
package com.pelvalia.data.cache;

import android.os.Handler;
import android.os.Looper;

import com.pelvalia.model3d.Model3DLoader;
import com.pelvalia.util.AppEnvironment;
import com.pelvalia.util.StreamUtils;

import java.io.FileInputStream;

class LoadRequest implements LoadCallback {
    
    private static final String TAG = LoadRequest.class.getSimpleName();
    
    /**
     * Only set when the request was built on the main thread; null makes post run tasks
     * immediately.
     */
    final Handler handler;
    final ResultCallback callback;
    final ResourceType type;
    final ImageMode mode;
    
    public LoadRequest(ResultCallback callback, ResourceType type) {
        // Requests made without a mode use NONE.
        this(callback, type, ImageMode.NONE);
    }

    public LoadRequest(ResultCallback callback, ResourceType type, ImageMode mode) {
        this.callback = callback;
        this.type = type;
        this.mode = mode;
        this.handler = Looper.myLooper() == Looper.getMainLooper() ? new Handler() : null;
    }

    public boolean hasCallback() {
        return callback != null;
    }

    /**
     * Any exception during decoding is delivered as an error rather than thrown to the caller. An
     * INPUT_STREAM request gets the stream open, and its callback then owns it.
     */
    public void onFileLoaded(final String url, final FileInputStream is, final String path) {
        try {
            if (callback != null) {
                // A null stream posts DeliverNoStreamTask instead of building a result.
                if (is == null) {
                    post(new DeliverNoStreamTask(this, url));
                    return;
                }
                Object result = null;
                switch (type) {
                    case IMAGE:
                        // Decodes with the request's mode and the file path.
                        result = AppEnvironment.requireInstance().getDataManager().decode(is, mode, path);
                        break;
                    
                    case MODEL:
                        result = Model3DLoader.load(is);
                        break;

                    case INPUT_STREAM:
                        // The open stream itself is the result; the finally block skips closing
                        // it, so the callback owns it.
                        result = is;
                        break;
                        
                    // Any other type, such as TRACKING_IMAGE, gets the file path and the stream is
                    // closed here.
                    default:
                        StreamUtils.closeQuietly(is);
                        result = path;
                        break;
                }
                post(new DeliverResultTask(this, url, result));
            }
        } catch (Exception e) {
            // The result and error tasks are posted with post, so they take the same main-thread
            // or inline route.
            post(new DeliverErrorTask(this, url));
        } finally {
            // Closes the stream for every type except INPUT_STREAM, even after a failure or a null
            // callback.
            if (type != ResourceType.INPUT_STREAM) {
                StreamUtils.closeQuietly(is);
            }
        }
    }

    public void onFileMissing(final String url) {
        post(new DeliverFileMissingTask(this, url));    
    }
    
    private void post(Runnable r) {
        if (handler == null) {
            r.run();
        } else {
            handler.post(r);
        }
    }
    
    /**
     * The handler is left out, so two requests with the same mode, callback and type are equal;
     * LoadTask.addRequest uses this to skip duplicates, e.g. two loadImage calls for one key with
     * the same callback and RESIZE give one delivery.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mode == null) ? 0 : mode.hashCode());
        result = prime * result + ((callback == null) ? 0 : callback.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        LoadRequest other = (LoadRequest) obj;
        // Enum values compare by identity.
        if (mode != other.mode) return false;
        if (callback == null) {
            if (other.callback != null) return false;
        } else if (!callback.equals(other.callback)) return false;
        if (type != other.type) return false;
        return true;
    }
    
}
