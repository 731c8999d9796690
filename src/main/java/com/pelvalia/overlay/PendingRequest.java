/*
 * A key for sets of waiting layer slots, made from the identity of the container plus the index.
 */
package com.pelvalia.overlay;

/**
 * A container and position waiting for, or holding, the renderable of a URL. Equal by value, so a
 * new instance with the same container and position removes it from a set.
 */
class PendingRequest {
  final LayerContainer container;
  final int index;

  PendingRequest(LayerContainer container, int index) {
    this.container = container;
    this.index = index;
  }

  @Override
  public int hashCode() {
    // The identity hash matches equals, which compares containers with ==, so two distinct
    // containers always make distinct keys, however alike they are.
    return 31 * System.identityHashCode(container) + index;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof PendingRequest)) return false;
    PendingRequest other = (PendingRequest) obj;
    return container == other.container && index == other.index;
  }
}
