// Stands in for the device's media store, the "media" content provider that MediaScannerConnection
// scans files into; Robolectric has none. Not shipped with the SDK.
package com.pelvalia.stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Keeps each scanned file as a row content://media/external/images/media/&lt;id&gt;, serves its bytes,
 * and on delete drops the row and its file, as the device's media store does. The bytes are served
 * through Robolectric's content resolver rather than a ParcelFileDescriptor, which this JVM can't
 * close without --add-opens java.base/java.io.
 */
public final class MediaProvider extends ContentProvider {
    public static final String AUTHORITY = "media";
    static final Uri IMAGES = Uri.parse("content://" + AUTHORITY + "/external/images/media");

    private final Map<Long, File> rows = new LinkedHashMap<Long, File>();
    private long nextId = 1;

    /** Registers the stand-in as the media provider of the running Robolectric application. */
    public static MediaProvider install() {
        return Robolectric.setupContentProvider(MediaProvider.class, AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** MediaStore.scanFile: adds an existing file and answers its row's URI (none for a missing file). */
    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return super.call(method, arg, extras);
        }
        Bundle result = new Bundle();
        File file = new File(arg);
        if (file.isFile()) {
            long id = nextId++;
            rows.put(id, file);
            Uri uri = ContentUris.withAppendedId(IMAGES, id);
            Shadows.shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(uri, new FileStream(file));
            result.putParcelable(Intent.EXTRA_STREAM, uri);
        }
        return result;
    }

    /** The row of the URI with its _id and _data (the file's path). */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_data"});
        for (Map.Entry<Long, File> row : rows.entrySet()) {
            if (uri.equals(ContentUris.withAppendedId(IMAGES, row.getKey()))) {
                cursor.addRow(new Object[] {row.getKey(), row.getValue().getPath()});
            }
        }
        return cursor;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = rows.remove(ContentUris.parseId(uri));
        if (file == null) {
            return 0;
        }
        file.delete();
        return 1;
    }

    /**
     * Null for every URI in this stub, where the device's media store gives a MIME type.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Throws here, where the device's media store adds a row from the values.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Only scanned files are kept");
    }

    /**
     * Changes nothing and answers 0, where the device's media store updates the matching rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /** Opens the row's file each time the content resolver is asked for the row's bytes. */
    static final class FileStream implements Supplier<InputStream> {
        private final File file;

        FileStream(File file) {
            this.file = file;
        }

        @Override
        public InputStream get() {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
