package com.pelvalia.overlay;

import android.graphics.Bitmap;

import com.pelvalia.data.cache.ResultCallback;
import com.pelvalia.model3d.Model3D;

import java.util.Iterator;
import java.util.Set;

/**
 * Turns loaded content into a renderable and hands it to all waiting requests.
 */
class RenderableLoadCallback implements ResultCallback {
  final ContentManager manager;
  private final ContentType type;

  RenderableLoadCallback(ContentManager manager, ContentType type) {
    this.manager = manager;
    this.type = type;
  }

  /**
   * Reuses a renderable already cached for the URL, else builds one by type. It delivers to every
   * request registered so far, including those added while loading.
   */
  @Override
  public void onLoaded(String url, Object result) {
    Renderable renderable = (Renderable) manager.renderables.get(url);
    if (renderable == null) {
      switch (type) {
      case IMAGE:
        renderable = new ImageRenderable((Bitmap) result);
        break;
      case MODEL:
        renderable = new ObjModel((Model3D) result);
        break;
      // HTML and VIDEO have no case, so for them null is cached and delivered.
      case ICON:
        renderable = new IconRenderable((Bitmap) result);
        break;
      }
    }
    manager.renderables.put(url, renderable);
    Set callbacks = (Set) manager.requestCallbacks.get(url);
    if (callbacks != null && callbacks.size() > 0) {
      for (Iterator iter = callbacks.iterator(); iter.hasNext(); ) {
        PendingRequest request = (PendingRequest) iter.next();
        request.container.addLayer(request.index, renderable);
      }
    }
    // Removed last, so requests arriving during delivery find the cached entry.
    manager.pendingUrls.remove(url);
  }

  @Override
  public void onFailed(String url) {
    // The waiting requests stay registered, so the next request for the URL loads it again and
    // delivers to them as well.
    manager.pendingUrls.remove(url);
  }
}
