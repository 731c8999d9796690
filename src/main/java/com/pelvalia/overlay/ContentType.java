/*
 * Maps MIME types to the kinds of content the overlay can show, each with a priority and a
 * renderer class. fromMimeType asks each constant, in declaration order, whether one of its MIME
 * types matches.
 */
package com.pelvalia.overlay;

public enum ContentType {
  ICON(100, IconRenderable.class),
  IMAGE(50, ImageRenderable.class, "image/vnd.layar.generic", "image/png", "image/jpeg", "image/gif"),
  MODEL(50, ObjModel.class, "model/vnd.layar.l3d"),
  HTML(3, WebOverlay.class, "text/html"),
  VIDEO(1, VideoRenderable.class, "video/vnd.layar.generic", "video/mp4", "video/avi");

  private final int priority;
  private final Class rendererClass;
  private final String[] mimeTypes;

  ContentType(int priority, Class rendererClass, String... mimeTypes) {
    this.priority = priority;
    this.rendererClass = rendererClass;
    this.mimeTypes = mimeTypes;
  }

  public boolean matchesMimeType(String mimeType) {
    for (String s : mimeTypes) {
      // Case is ignored, so "IMAGE/PNG" matches IMAGE; a null mimeType throws
      // NullPointerException.
      if (mimeType.equalsIgnoreCase(s)) return true;
    }
    return false;
  }

  /**
   * Finds the ContentType that handles the given mime type, or null if
   * no type handles it.
   */
  public static ContentType fromMimeType(String mimeType) {
    ContentType[] types = ContentType.values();
    // The first match wins; ICON lists no MIME types, so it is never returned.
    for (ContentType type : types) {
      if (type.matchesMimeType(mimeType)) return type;
    }
    return null;
  }
}
