package com.pelvalia.data.cache;

import java.io.FileInputStream;

/**
 * Each DiskCache.loadFile call invokes exactly one of these two methods.
 */
interface LoadCallback {

    public void onFileLoaded(String name, FileInputStream is, String path); //ownership of the stream will be transferred

    public void onFileMissing(String name);

}
