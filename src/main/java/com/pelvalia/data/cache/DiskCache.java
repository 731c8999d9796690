/*
 * Stores downloaded data as files named by the hashed cache id, in the app's external cache
 * directory when external storage is mounted and otherwise in the internal one. putStream writes
 * and syncs a file, loadFile opens it for a LoadCallback, and contains checks for it. Each of
 * these resolves the directory again through getCacheDirectory, so the location can switch as
 * storage is mounted or removed. trimCache runs once in the constructor and deletes files when
 * their total size passes the limit. The directory paths are static, so every instance shares what
 * the latest constructor set.
 */
package com.pelvalia.data.cache;

import android.content.Context;
import android.os.Environment;

import com.pelvalia.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * DiskCache class
 * A cache that stores files in the external cache directory, or in the
 * internal cache directory when external storage is not available.
 */
class DiskCache {

    private static final String TAG = DiskCache.class.getSimpleName();
    
    /**
     * Static and overwritten by each constructor; if the reflective call fails, the value set by
     * an earlier instance is kept.
     */
    private static String externalDir; //external Android cache
    private static String internalDir; //internal cache directory
    /**
     * Looked up by reflection once per class load; null if Context has no getExternalCacheDir or
     * access is denied, which skips straight to the fallback path.
     */
    private static Method getExternalCacheDirMethod;
    static {
        try {
            getExternalCacheDirMethod = Context.class.getMethod("getExternalCacheDir");
        }
        catch(SecurityException e) {
            getExternalCacheDirMethod = null;
        }
        catch(NoSuchMethodException e) {
            getExternalCacheDirMethod = null;
        }
    }
    
    /**
     * Zero means no explicit limit, so getSizeLimit picks a default from the storage state.
     */
    private long sizeLimit = 0;
    private long lastTrimTime = 0;
    private CacheTrimListener trimListener;

    public DiskCache(Context appContext) {
        if (getExternalCacheDirMethod != null)
        {
            try {
                // A failed call or a null result ends in the catch below, leaving externalDir as
                // it was.
                externalDir = ((File)getExternalCacheDirMethod.invoke(appContext)).getAbsolutePath();
            }
            catch(Exception e) {
                //keep the previous value; the fallback below applies if none was set
            }
        }
        //fallback to the default external cache location
        if (externalDir == null)
        {
            // Builds the conventional path under external storage with the app's package name put
            // in place of the placeholder.
            externalDir = Environment.getExternalStorageDirectory() +  
                    "/Android/data/<package_name>/cache/".replace("<package_name>", appContext.getApplicationInfo().packageName);
        }
        internalDir = appContext.getCacheDir().getAbsolutePath();
        // Trims the directory chosen right now; if no directory can be made this passes null, and
        // getSize and collectFiles treat null as empty.
        trimCache(getCacheDirectory());
    }

    /**
     * Replaces any existing file for the id and returns the number of bytes written. When doCache
     * is false the file is marked for deletion when the VM exits, so it serves this run only. The
     * source stream is read to its end but not closed here.
     */
    public long putStream(String cacheId, InputStream srcStream, boolean doCache) throws IOException {
        // The stored name is the hashed id, so callers pass the raw id and every method here
        // hashes it the same way.
        String key = ImageManager.hashKey(cacheId);
        File destFile = getFile(key);
        if (destFile.exists()) {
            destFile.delete();
        }
        destFile.createNewFile();
        if (!doCache) {
            destFile.deleteOnExit();
        }

        // A second getFile call resolves the directory again rather than reusing destFile.
        FileOutputStream fos = new FileOutputStream(getFile(key));

        try {
            StreamUtils.copyStream(srcStream, fos);
            fos.flush();

            // make sure outputstream is physically saved to file before returning
            fos.getFD().sync();
        } finally {
            // Closes only the output stream; the caller keeps ownership of srcStream.
            StreamUtils.closeQuietly(fos);
        }
        return destFile.length();
    }

    /**
     * On success the callback receives an open stream and owns it; otherwise onFileMissing is
     * called with the raw id. A file that exists but cannot be opened is logged and also reported
     * as missing.
     */
    public void loadFile(String cacheId, LoadCallback loadRequest) {
        String key = ImageManager.hashKey(cacheId);
        File f = getFile(key);
        if (f != null && f.exists() && f.canRead()) {
            FileInputStream is;
            try {
                is = new FileInputStream(f);
                loadRequest.onFileLoaded(cacheId, is, f.getAbsolutePath());
                return;
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        loadRequest.onFileMissing(cacheId);
    }

    /**
     * Picks the external directory when storage is mounted and it exists or can be created, else
     * the internal one, creating it if needed; returns null when neither can be made. Each call
     * also adds a .nomedia marker so media scanners skip the cached files.
     */
    public File getCacheDirectory()
    {
        File cacheDir = null;
        if (isExternalStorageMounted()) {
            cacheDir = new File(externalDir);
            if (!cacheDir.exists()) {
                try {
                    if (!cacheDir.mkdirs()) {
                        cacheDir = null;
                    }
                }
                catch(SecurityException e) {
                    //most likely cause is no permission to create external cache 
                    cacheDir = null;
                }
            }
        }

        // Reached when storage is unmounted or the external directory could not be created.
        if (cacheDir == null) {
            cacheDir = new File(internalDir);
            if (!cacheDir.exists()) {
                try {
                    if (!cacheDir.mkdirs())
                    {
                        cacheDir = null;
                    }
                }
                catch(SecurityException e) {
                    //most likely cause is no permission to create internal cache...
                    cacheDir = null;
                }
            }
        }

        if (cacheDir != null)
        {
            File mediaFile = new File(cacheDir, ".nomedia");
            if (!mediaFile.exists())
            {
                try {
                    mediaFile.createNewFile();
                }
                catch(IOException e) {
                    // ignored, the marker file is optional
                }
            }
        }

        return cacheDir;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns null when no cache directory is available, which contains and loadFile treat as a
     * missing file.
     */
    private File getFile(String fileName) {
        File cacheDirectory = getCacheDirectory();
        if (cacheDirectory != null) {
            return new File(cacheDirectory, fileName);
        }
        return null;
    }

    public boolean contains(String cacheId) {
        File f = getFile(ImageManager.hashKey(cacheId));
        return f == null ? false : f.exists(); 
    }
    
    /**
     * Defaults to 50 MiB (52428800 bytes) while external storage is mounted and 5 MiB (5242880
     * bytes) otherwise.
     */
    long getSizeLimit() {
        if (sizeLimit > 0)
        {
            return sizeLimit;
        }
        return isExternalStorageMounted() ? 50 * 1024 * 1024 : 5 * 1024 * 1024; //50Mb or 5Mb
    }

    /**
     * Skipped while offline, when the listener only hears that the cache is disabled. Above the
     * limit, files are deleted until the total falls to three quarters of it; e.g. with the 50 MiB
     * default the target is 3 * 52428800 / 4 = 39321600 bytes.
     */
    public void trimCache(File file) {
        if (!ImageManager.isOffline())
        {
            System.currentTimeMillis();
            long currentSize = getSize(file);
            long freed = 0;
            if (currentSize > getSizeLimit())
            {
                // Trimming below the limit leaves room, so the next few writes do not start
                // another trim at once.
                final long targetSize = 3 * getSizeLimit() / 4;
                ArrayList<FileRecord> files = new ArrayList<FileRecord>();
                collectFiles(file, files);
                // Files go in the order collectFiles gathered them, a depth-first walk in
                // listFiles order; the loop also ends when no records remain.
                while (currentSize > targetSize && !files.isEmpty())
                {
                    FileRecord fr = files.remove(0);
                    File file2del = new File(fr.path);
                    try {
                        file2del.delete();
                        // The record's length, taken when it was collected, is subtracted after
                        // each delete call.
                        currentSize -= fr.length;
                        freed += fr.length;
                    }
                    catch(Exception e) {
                    }
                }
            }
            if (trimListener != null)
            {
                // Reports the remaining size, the size limit and the total bytes freed, which is
                // zero when no trim was needed.
                trimListener.onTrimmed(currentSize, getSizeLimit(), freed);
            }
        }
        else if (trimListener != null)
        {
            trimListener.onCacheDisabled();
        }
    }

    /**
     * Sums file lengths recursively; null counts as zero.
     */
    public static long getSize(File f) {
        if (f == null) return 0;
        if (f.isDirectory()) {
            long result = 0;
            File[] children = f.listFiles();
            for (File child : children)
                result += getSize(child);
            return result;
        }
        return f.length();
    }
    
    /**
     * Adds a FileRecord for every plain file under the given path, walking subdirectories
     * depth-first.
     */
    static void collectFiles(File file, ArrayList<FileRecord> files) {
        if (file == null) return;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            for (File child : children)
                collectFiles(child, files);
            return;
        }
        files.add(new FileRecord(file));
    }

}
