package com.pelvalia.data.cache;

/**
 * Kinds of cached resources.
 * 
 */
enum ResourceType {
  IMAGE, MODEL, INPUT_STREAM, TRACKING_IMAGE
}
