package com.pelvalia.data.cache;

import java.io.InputStream;

interface FetchCallback {
  /**
   * in is null for a 304 on a fetch with a cached file and is closed after this returns.
   */
  void onResponse(String url, InputStream in, ResponseHeaders rh);
  void onError(String url);
}
