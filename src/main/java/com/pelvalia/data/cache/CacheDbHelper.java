/*
 * Creates the cache schema: a files table with one row per unique file_hash, holding an etag and
 * create and expiry times, plus an index on file_hash. onUpgrade does nothing, so raising the
 * version keeps the existing table unchanged.
 */
package com.pelvalia.data.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Implementation for the SQLiteOpenHelper
 */
class CacheDbHelper extends SQLiteOpenHelper {
  public CacheDbHelper(Context ctx, String name, SQLiteDatabase.CursorFactory cf, int version) {
    super(ctx, name, cf, version);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    StringBuilder query = new StringBuilder();
    query.append("CREATE TABLE IF NOT EXISTS files (");
    query.append("_id INTEGER PRIMARY KEY AUTOINCREMENT");
    query.append(",file_hash  TEXT UNIQUE NOT NULL");
    query.append(",etag TEXT");
    query.append(",date_create NUMERIC");
    query.append(",date_expire NUMERIC");
    query.append(")");

    db.execSQL(query.toString());
    db.execSQL("CREATE INDEX IF NOT EXISTS file_hash ON files(file_hash)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }
}
