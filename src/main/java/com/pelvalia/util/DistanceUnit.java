/*
 * Holds a single constant, METRIC, the value GeoUtils.distanceUnit starts with.
 */
package com.pelvalia.util;

/**
 * Unit in which distances are given.
 */
public enum DistanceUnit {
  METRIC
}
