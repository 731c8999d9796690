/*
 * Caches renderables by content URL so that markers showing the same content share one instance,
 * and builds the shared placeholder, loading and layer icon renderables. loadRenderable registers
 * each container and position under its URL. It then reuses a cached image or model, or starts one
 * repository load per URL at a time, tracked in pendingUrls. RenderableLoadCallback later stores
 * the result in renderables and adds it to every registered request. releaseRenderable drops a
 * request and releases the renderable once no request is left for its URL.
 */
package com.pelvalia.overlay;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.pelvalia.data.POI;
import com.pelvalia.data.cache.ImageMode;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.player.R;
import com.pelvalia.poi.PoiDataManager;
import com.pelvalia.render.PoiIconBuilder;
import com.pelvalia.util.AppEnvironment;
import com.pelvalia.util.DeviceQuirks;
import com.pelvalia.util.ViewRenderer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Manages the Renderable objects that are shared by all markers. Each Renderable
 * may be reused by multiple markers.
 */
public class ContentManager {
  private static final String TAG = ContentManager.class.getSimpleName();

  private PoiDataManager currentLayer;
  private Context context;
  private Handler handler;
  /**
   * URL to the Renderable built from it; RenderableLoadCallback reads and fills this map.
   */
  HashMap renderables;
  /**
   * URL to the Set of PendingRequest entries, one per container and position, that wait for or
   * show that URL's renderable.
   */
  HashMap requestCallbacks;

  /**
   * URLs whose image or model load is in flight; an entry blocks a second load, and
   * RenderableLoadCallback removes it on success or failure.
   */
  Set pendingUrls = new HashSet();

  private Layer20 layer;
  private ThrobberOverlay throbber;
  private ImageRenderable noContentRenderable;
  private LoadingOverlay loadingOverlay;
  /**
   * Slot 0 holds the layer's own four icons; the slots after it, one per icon set, are not filled
   * in this class.
   */
  private IconGroupRenderable[] layerIcons;

  private boolean destroyed;

  public ContentManager(Context context) {
    this.context = context;
    // Handler() binds to the Looper of the constructing thread; it is handed to each WebOverlay.
    handler = new Handler();
    renderables = new HashMap();
    requestCallbacks = new HashMap();
    throbber = new ThrobberOverlay(context);

    ThrobberOverlay.resetShared();

    markDestroyed();
  }

  /**
   * Clear all cached renderables and pending requests.
   */
  public void clear() {
    // The throbber is kept, so getThrobber returns the same instance after a clear.
    renderables.clear();
    requestCallbacks.clear();
    
    if (loadingOverlay != null) {
      loadingOverlay.release();
      loadingOverlay = null;
    }
    if (noContentRenderable != null) {
      noContentRenderable.release();
      noContentRenderable = null;
    }
    pendingUrls.clear();
  }

  public Renderable getThrobber() {
    return throbber;
  }

  public Renderable getNoContentRenderable() {
    // Built once from a 320x320 layout bitmap and reused until clear releases it.
    if (noContentRenderable == null) {
      noContentRenderable = new ImageRenderable(
          ViewRenderer.renderLayoutToBitmap(context, R.layout.layar_view_vision_no_content, 320, 320));
    }
    return noContentRenderable;
  }

  public Renderable getLoadingOverlay() {
    if (loadingOverlay == null) {
      // The overlay is given the manager's shared throbber.
      loadingOverlay = new LoadingOverlay(context, throbber);
    }
    return loadingOverlay;
  }

  public void setLayer(PoiDataManager layer) {
    currentLayer = layer;
    this.layer = layer.getLayer();
    // If the data manager has no Layer20, layerIcons keeps its previous value.
    if (this.layer != null) {
      if (this.layer.getIconSets() != null) {
        // One slot per icon set plus slot 0; for example 3 icon sets give an array of 4.
        layerIcons = new IconGroupRenderable[this.layer.getIconSets().length + 1];
      } else {
        layerIcons = new IconGroupRenderable[1];
      }
      // The four icons are passed in the order small, medium, large, focused, which
      // IconGroupRenderable picks by sizeIndex 0, 1, 2 and by focus.
      layerIcons[0] =
          new IconGroupRenderable(
              new IconRenderable(PoiIconBuilder.createPoiIcon(context, 0, this.layer.getSmallIcon(), -1)),
              new IconRenderable(PoiIconBuilder.createPoiIcon(context, 0, this.layer.getMediumIcon(), -1)),
              new IconRenderable(PoiIconBuilder.createPoiIcon(context, 0, this.layer.getLargeIcon(), -1)),
              new IconRenderable(PoiIconBuilder.createPoiIcon(context, 0, this.layer.getFocusedIcon(), -1)));
    }
  }

  public PoiDataManager getLayer() {
    return currentLayer;
  }

  public boolean loadRenderable(ContentType type, String url, LayerContainer container, int pos, POI poi) {
    // A null type gets an unsupported-content placeholder at pos and returns false without
    // registering a request.
    if (type == null) {
      Log.e(TAG, "No valid content type. Cannot load renderable");
      container.addLayer(pos, new ImageRenderable(ViewRenderer.renderLayoutToBitmap(
          context, R.layout.layar_view_unsupported_content, 320, 320)));
      return false;
    }

    // The request is registered before the switch so that a load finishing later still reaches
    // this container; HTML and VIDEO requests are registered too.
    if (!requestCallbacks.containsKey(url)) {
      requestCallbacks.put(url, new HashSet());
    }
    ((Set) requestCallbacks.get(url)).add(new PendingRequest(container, pos));

    switch(type) {
    case IMAGE:
      if (renderables.containsKey(url)) {
        container.addLayer(pos, (Renderable) renderables.get(url));
      } else {
        // A later request for a URL already loading only adds its PendingRequest; two markers
        // asking for the same image start one load, and both get the image when it arrives.
        if (!pendingUrls.contains(url)) {
          pendingUrls.add(url);
          AppEnvironment.requireInstance().getRepository().loadImage(
              url, new RenderableLoadCallback(this, type), ImageMode.NONE);
        }
      }
      break;
    case MODEL:
      if (renderables.containsKey(url)) {
        container.addLayer(pos, (Renderable) renderables.get(url));
      } else {
        if (!pendingUrls.contains(url)) {
          pendingUrls.add(url);
          AppEnvironment.requireInstance().getRepository().loadModel(url,
              new RenderableLoadCallback(this, type));
        }
      }
      break;
    case HTML:
      // HTML and VIDEO build a new renderable on each call, so they are never shared between
      // markers.
      container.addLayer(pos, new WebOverlay(context, handler, poi, throbber));
      break;
    case VIDEO: {
      // Texture-based video playback needs API 14; otherwise fall back to VideoPoi
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !DeviceQuirks.isOrangeAz210a()) {
        container.addLayer(pos, new VideoRenderable(context, poi.poiObject));
      } else {
        container.addLayer(pos, new VideoPoi(context, poi.poiObject));
      }
      break;
    }
    // ICON and any other type add nothing to the container but still return true.
    default:
    }
    return true;
  }

  public void markDestroyed() {
    this.destroyed = true;
  }

  public void releaseRenderable(Renderable renderable, String url, LayerContainer container, int pos) {
    if (renderable == null || TextUtils.isEmpty(url)) return;

    Set reservations = (Set) requestCallbacks.get(url);
    if (reservations != null) {
      reservations.remove(new PendingRequest(container, pos));
      if (reservations.isEmpty()) {
        requestCallbacks.remove(url);
        reservations = null;
      }
    }

    // Null here means the URL had no reservations or this removal emptied them; the renderable is
    // then uncached and released, while remaining reservations keep it.
    if (reservations == null) {
      renderables.remove(url);
      requestCallbacks.remove(url);
      renderable.release();
    }
  }

  public void pauseAll() {
    // Resets every cached renderable, the layer icons (skipping empty slots) and each shared
    // overlay that has been created.
    for (Iterator iter = renderables.values().iterator(); iter.hasNext(); ) {
      Renderable r = (Renderable) iter.next();
      r.reset();
    }
    if (layerIcons != null) {
      for (Renderable r : layerIcons) {
        if (r != null) r.reset();
      }
    }
    if (throbber != null) throbber.reset();
    if (loadingOverlay != null) loadingOverlay.reset();
    if (noContentRenderable != null) noContentRenderable.reset();
  }
}
