/*
 * Keeps per-URL cache metadata in the files table, keyed by ImageManager.hashKey of the URL. store
 * copies the usable header values into a CacheEntry, and save upserts it by counting matching rows
 * and then updating or inserting. load reads the entry back, turning the stored seconds into
 * milliseconds. One writable database is opened in the constructor and held until close.
 */
package com.pelvalia.data.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;

/**
 * access the cache db to store caching informations for each cached file
 */
class FileCache {
  private static final String tag = FileCache.class.getSimpleName();

  private CacheDbHelper dbHelper;
  private SQLiteDatabase db;

  public FileCache(Context ctx) {
    dbHelper = new CacheDbHelper(ctx, "LAYAR_CACHE_DB", null, 1);
    db = dbHelper.getWritableDatabase();
    // Only the opened database is needed afterwards, so the helper reference is dropped.
    dbHelper = null;
  }

  public void store(String url, ResponseHeaders headers) {
    CacheEntry entry = new CacheEntry(ImageManager.hashKey(url));
    // Only positive header values are copied; anything else leaves the value CacheEntry started
    // with.
    if (headers.lastModified > 0) {
      entry.timestamp = headers.lastModified;
    }
    if (headers.expires > 0) {
      entry.expiresAt = headers.expires;
    }
    if (headers.etag != null) {
      entry.etag = headers.etag;
    }
    save(entry);
  }

  public CacheEntry load(String url) {
    CacheEntry ce = null;

    // load cache entry
    Cursor cursor = db.query("files", null, "file_hash=?", new String[] { ImageManager.hashKey(url) }, null, null, null);
    // file_hash is UNIQUE, so at most one row matches; with none, load returns null.
    while (cursor.moveToNext()) {
      ce = readEntry(cursor);
    }
    cursor.close();
    return ce;
  }

  /**
   * saves the <code>CacheEntry</code> into the cache
   * 
   * @param entry
   */
  private synchronized void save(CacheEntry entry) {
    if (entry == null)
      return;

    // Because save is synchronized, the count and the following insert or update run as one step
    // on this instance, so two concurrent stores for one URL cannot both insert.
    if (countByHash(entry.url) > 0) {
      update(entry);
    }
    else {
      insert(entry);
    }
  }

  /**
   * update any record matching the given arguments
   * 
   * @param entry
   */
  private long update(CacheEntry entry) {
    if (entry == null)
      return 0;

    ContentValues cv = toValues(entry);
    return db.update("files", cv, "file_hash=?", new String[] { entry.url });
  }

  /**
   * insert record with the given arguments
   * 
   * @param entry
   * @return the row id of the new record
   */
  private long insert(CacheEntry entry) {
    if (entry == null)
      return 0;

    ContentValues cv = toValues(entry);
    return db.insert("files", null, cv);

  }

  private long countByHash(String hash) {
    SQLiteStatement ss = db.compileStatement("SELECT COUNT(_id)  FROM files WHERE file_hash=?");
    long count = 0;
    ss.bindString(1, hash);
    try {
      // A COUNT query always yields a row; the catch falls back to 0 all the same.
      count = ss.simpleQueryForLong();
    }
    catch (SQLiteDoneException doe) {
      count = 0;
    }
    finally {
      ss.close();
    }
    return count;
  }

  private ContentValues toValues(CacheEntry entry) {
    ContentValues cv = new ContentValues();
    if (entry != null) {
      cv.put("file_hash", entry.url);
      // Milliseconds are stored as seconds: 1500 becomes 1. Zero or negative values are stored
      // unchanged.
      cv.put("date_create", entry.timestamp > 0 ? entry.timestamp / 1000 : entry.timestamp);
      cv.put("date_expire", entry.expiresAt > 0 ? entry.expiresAt / 1000 : entry.expiresAt);
      cv.put("etag", entry.etag);
    }
    return cv;
  }

  private CacheEntry readEntry(Cursor c) {
    CacheEntry e = new CacheEntry(getStringColumn(c, "file_hash"));
    e.timestamp = getLongColumn(c, "date_create");
    // This reverses the division in toValues, except for -1: an expiry of -1 stays -1, while 0
    // stays 0 after multiplying.
    if (e.timestamp != -1) {
      e.timestamp *= 1000;
    }
    e.expiresAt = getLongColumn(c, "date_expire");
    if (e.expiresAt != -1) {
      e.expiresAt *= 1000;
    }
    e.etag = getStringColumn(c, "etag");
    return e;
  }

  private String getStringColumn(Cursor c, String name) {
    int cIndex = c.getColumnIndex(name);
    if (cIndex != -1) {
      return c.getString(cIndex);
    } else {
      return null;
    }
  }

  private long getLongColumn(Cursor c, String name) {
    int cIndex = c.getColumnIndex(name);
    if (cIndex != -1) {
      return c.getLong(cIndex);
    } else {
      // A missing column reads as 0, not -1.
      return 0;
    }
  }

  public void close() {
    if ((db != null) && (db.isOpen())) {
      db.close();
    }
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      close();
    } finally {
      super.finalize();
    }
  }

}
