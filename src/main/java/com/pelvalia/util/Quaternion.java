package com.pelvalia.util;

/**
 * Canonical quaternion math class.
 * 
 * Quaternions are stored as {w, x, y, z} and are used to represent
 * rotations in 3d space.
 */
public class Quaternion {
	/** Multiply two quaternions and place the result in the third array.
	 * @param q1 the first quaternion to multiply.
	 * @param q2 the second quaternion to multiply
	 * @param result the products of q1*q2
	 */
	public static void multiply(float[] q1, float[] q2, float[] result) {
		// This is the Hamilton product in {w, x, y, z} order. It is not commutative: q1*q2
		// generally differs from q2*q1.
		float w = q1[0]*q2[0] - q1[1]*q2[1] - q1[2]*q2[2] - q1[3]*q2[3];
		float x = q1[0]*q2[1] + q1[1]*q2[0] + q1[2]*q2[3] - q1[3]*q2[2];
		float y = q1[0]*q2[2] - q1[1]*q2[3] + q1[2]*q2[0] + q1[3]*q2[1];
		float z = q1[0]*q2[3] + q1[1]*q2[2] - q1[2]*q2[1] + q1[3]*q2[0];
		// All four components are computed before any is written, so result may be the same array
		// as q1 or q2.
		result[0] = w;
		result[1] = x;
		result[2] = y;
		result[3] = z;
	}

	/**
	 * Normalize a quaternion in place.
	 * @param q the quaternion to normalize.
	 * @return false if the resulting magnitude was invalid.
	 */
	public static boolean normalize(float[] q) {
		float mag = (float) Math.sqrt(q[0]*q[0] + q[1]*q[1] + q[2]*q[2] + q[3]*q[3]);
		// Magnitudes below 0.0001 are rejected along with NaN, and q is left unchanged, so there
		// is never a division by a near-zero value.
		if(mag != mag || Math.abs(mag) < 0.0001) { // check for NaN
			return false;
		} else {
			q[0] /= mag;
			q[1] /= mag;
			q[2] /= mag;
			q[3] /= mag;
			return true;
		}
	}
}
