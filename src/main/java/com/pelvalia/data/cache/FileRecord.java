/*
 * Snapshot of a file's modification time, length and absolute path, taken when constructed;
 * trimCache uses the length and path to delete files and count freed bytes.
 */
package com.pelvalia.data.cache;

import java.io.File;

class FileRecord implements Comparable {

    public final long lastModified;
    public final long length;
    public final String path;

    public FileRecord(File f) {
        lastModified = f.lastModified();
        length = f.length();
        path = f.getAbsolutePath();
    }

    /**
     * Orders by modification time, oldest first; a null argument compares as equal.
     */
    public int compareLastModified(FileRecord another) {
        if (another == null) {
            return 0;
        }
        return Long.compare(lastModified, another.lastModified);
    }

    @Override
    public int compareTo(Object o) {
        // Casts, so comparing with anything other than a FileRecord throws ClassCastException.
        return compareLastModified((FileRecord)o);
    }

}
