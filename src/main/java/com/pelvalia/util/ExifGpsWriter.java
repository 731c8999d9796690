package com.pelvalia.util;

import android.location.Location;

import com.pelvalia.device.ExifWriter;

public class ExifGpsWriter {
  private static final String TAG = ExifGpsWriter.class.getSimpleName();

  /**
   * Writes Exif attribute with provided location.
   * 
   * @param imagePath absolute path to image file.
   * @param location location information to store into provided image.
   */
  public static void writeLocation(String imagePath, Location location) {
    // Silently does nothing when native support is off or either argument is null.
    if (!DeviceQuirks.nativeAvailable) {
      return;
    }
    if (imagePath == null || location == null) {
      return;
    }
    ExifWriter exifWriter = new ExifWriter(imagePath);
    exifWriter.setAttribute("GPSLatitude", toExifCoordinate(location.getLatitude()));
    exifWriter.setAttribute("GPSLongitude", toExifCoordinate(location.getLongitude()));
    // A coordinate of exactly 0 is tagged S or W.
    exifWriter.setAttribute("GPSLatitudeRef", location.getLatitude() > 0 ? "N" : "S");
    exifWriter.setAttribute("GPSLongitudeRef", location.getLongitude() > 0 ? "E" : "W");
    exifWriter.save();
  }

  /**
   * Converts provided coordinate into string in the Exif format.
   * 
   * @param coord the coordinate to convert into string.
   * @return string in the Exif format.
   */
  private static String toExifCoordinate(double coord) {
    // Location.convert gives "DDD:MM:SS.sssss", with the locale's decimal separator (a comma in
    // some locales); e.g. "52:22:23.16" or "52:22:23,16" is written as "52/1,22/1,2316/100".
    // The sign is carried by GPSLatitudeRef/GPSLongitudeRef.
    String[] values = Location.convert(Math.abs(coord), Location.FORMAT_SECONDS).split(":");
    String[] tail = values[2].split("[.,]");
    StringBuilder sb = new StringBuilder(values[0]);
    sb.append("/1,").append(values[1]).append("/1,");
    if (tail != null && tail.length > 0) {
      if (tail[0] != "0") {
        sb.append(tail[0]);
      }
      if (tail.length > 1) {
        sb.append(tail[1]);
        sb.append("/").append(String.valueOf((int) Math.pow(10, tail[1].length())));
      } else {
        sb.append("/1");
      }
    }
    return sb.toString();
  }
}
