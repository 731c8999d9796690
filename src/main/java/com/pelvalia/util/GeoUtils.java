/*
 * Static helpers whose only shared state is the distanceUnit setting. They cover spherical-Earth
 * conversions from a metre offset to degrees of latitude or longitude, and a reference instant
 * built with android.text.format.Time in the default zone. The rest are a range check and one-byte
 * boolean encoding for Parcels.
 */
package com.pelvalia.util;

import android.os.Parcel;
import android.text.format.Time;

import java.util.Calendar;
import java.util.TimeZone;

public class GeoUtils {
  private static final String TAG = LogTags.tagFor(GeoUtils.class);

  /**
   * Unit used for distances.
   */
  public static DistanceUnit distanceUnit = DistanceUnit.METRIC;


  /**
   * Equals 180/π.
   */
  private static final double RADIANS_TO_DEGREES = 57.29577951308232;
  /**
   * The offsets treat the Earth as a sphere of this radius, so one metre north or south is the
   * same number of degrees at every latitude.
   */
  private static final float EARTH_RADIUS_IN_METERS = 6378137.0f;

  /**
   * Converts the given latitude into a latitude with the given offset in
   * meters.
   * 
   * @param latitude the original latitude in degrees
   * @param offsetInMeters the offset in meters
   * @return the new latitude in degrees
   */
  public static float offsetLatitude(float latitude, float offsetInMeters) {
    // 1000 m / 6378137 m ≈ 1.568e-4 rad ≈ 0.00898°.
    return (float) (latitude + RADIANS_TO_DEGREES * (offsetInMeters / EARTH_RADIUS_IN_METERS));
  }

  /**
   * Converts the given longitude into a longitude with the given offset in
   * meters, based on the given latitude. Note that this is done here because
   * the offset depends on the latitude.
   * 
   * @param latitude the latitude in degrees, used to calculate the offset
   * @param longitude the original longitude in degrees
   * @param offsetInMeters the offset in meters
   * @return the new longitude in degrees
   */
  public static float offsetLongitude(float latitude, float longitude, float offsetInMeters) {
    // The same north-south step divided by cos(latitude): at 60° a 1000 m offset becomes ≈
    // 0.01797°. Near ±90° the divisor approaches zero and the result grows without bound.
    return (float) (longitude + RADIANS_TO_DEGREES * (offsetInMeters / EARTH_RADIUS_IN_METERS)
        / Math.cos(Math.toRadians(latitude)));
  }

  /**
   * Returns a new {@link Time} object in the default time zone.
   */
  public static Time createTimeInZone() {
    Calendar cal = Calendar.getInstance();
    TimeZone tz = cal.getTimeZone();
    // Time takes the zone by its ID, so it follows the device's default zone at the moment of the
    // call.
    return new Time(tz.getID());
  }

  /**
   * Computes reference epoch for time offset.
   */
  public static long getReferenceMillis() {
    Time refTime = GeoUtils.createTimeInZone();
    // set(0) fills every field from the epoch instant in this zone before year, month and day are
    // replaced, so the fields not set below keep those values.
    refTime.set(0);
    refTime.year = 2009;
    refTime.month = 7;
    refTime.monthDay = 6;
    // normalize(true) and toMillis(true) ignore the isDst flag and work it out from the fields;
    // Time months are zero-based.
    refTime.normalize(true);
    return refTime.toMillis(true);
  }

  public static boolean isValidRange(int value, int max) {
    int diff = max - value;
    // True only when value >= 0 and max - value >= 0; e.g. (2,5) true, (5,2) false, (-1,3) false.
    return diff < 0 ? false : value >= 0 ? true : false;
  }

  /**
   * Writes a boolean to a parcel as a single byte value.
   * 
   * @param p the parcel to write to
   * @param b a boolean
   */
  public static void writeBoolean(Parcel p, boolean b) {
    // One byte per boolean, 1 for true and 0 for false, matched by readBoolean.
    p.writeByte(b ? (byte) 1 : (byte) 0);
  }

  /**
   * Reads a boolean from a parcel.
   * 
   * @param p the parcel
   * @return a boolean
   */
  public static boolean readBoolean(Parcel p) {
    // Any positive byte reads as true; writeBoolean only writes 0 or 1.
    return p.readByte() > 0;
  }
}
