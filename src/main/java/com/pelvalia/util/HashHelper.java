/*
 * Computes SHA-1 digests of strings and returns them as raw bytes, lowercase hex or Base64. Each
 * entry point encodes the string with a charset, digests it in sha1Bytes, and then formats the
 * result; failures show up as a null return rather than an exception.
 */
package com.pelvalia.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashHelper {

  public static final String TAG = HashHelper.class.getSimpleName();

  /**
   * Null or empty input yields null rather than an empty string.
   */
  private static String toHex(byte[] bytes) {
    if (bytes == null || bytes.length == 0) return null;
    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < bytes.length; i++) {
      // Each byte gives two characters, high nibble first; for example 0xA5 gives 10 ('a') then 5
      // ('5'), so the result is "a5". The & 0xF undoes the sign extension that >>> gets when the
      // byte is widened to int.
      int nibble = ((bytes[i] >>> 4) & 0xF);

      for (int j = 0; j <= 1; j++) {
        if (0 <= nibble && nibble <= 9)
          sb.append((char) ('0' + nibble));
        else
          sb.append((char) ('a' + (nibble - 10)));
        nibble = (bytes[i] & 0xF);
      }
    }
    return sb.toString();
  }

  public static String sha1Hex(String toCompute) {
    // ISO-8859-1 is the default charset here, while base64Sha1 uses UTF-8, so the two give
    // different digests for non-Latin-1 text.
    return sha1Hex(toCompute, "iso-8859-1");
  }

  public static String sha1Hex(String toCompute, String charset) {
    return toHex(sha1Bytes(toCompute, charset));
  }

  /**
   * Returns the 20-byte digest, or null after logging if SHA-1 or the named charset is not
   * available.
   */
  public static byte[] sha1Bytes(String toCompute, String charset) {
    MessageDigest messageDigest;
    try {
      messageDigest = MessageDigest.getInstance("SHA-1");
      byte[] input = toCompute.getBytes(charset);
      messageDigest.update(input, 0, input.length);
      return messageDigest.digest();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      Log.e("HashHelper", "fatal error! cannot use this phone for devl.-" + e.toString());
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      Log.e("HashHelper", "fatal error! cannot use this phone for devl.-" + e.toString());
    }
    return null;
  }

  /**
   * Null or empty input gives null; Base64.DEFAULT output ends with a line break.
   */
  public static String base64Sha1(String toCompute) {
    if (TextUtils.isEmpty(toCompute)) return null;
    byte[] messageDigest = sha1Bytes(toCompute, "UTF8");
    // A null digest makes toHex return null, so this returns null instead of passing null to
    // Base64.
    if (TextUtils.isEmpty(toHex(messageDigest))) return null;
    return new String(Base64.encodeToString(messageDigest, Base64.DEFAULT));
  }

}
