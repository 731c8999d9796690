/*
 * Declares native conversions between Euler angles, quaternions and transformation matrices from
 * the Helios library, loaded through NativeUtil when the class initializes. SensorFilter passes
 * its preallocated arrays to them.
 */
package com.pelvalia.util;

public class AngleUtils {
	static {
		NativeUtil.loadLibrary("Helios");
	}

	public static native void eulerToTransformationMatrix(
			float[] eulerAngles, int axes, int horizontal, int vertical,
			boolean every_other_vertical_negative, boolean every_other_horizontal_negative,
			boolean opposite_relationship, float[] transfMatrix);

	public static native int quatToTransfMatrix(float[] quat, float[] transfMatrix);

	public static native int transfMatrixToQuat(float[] transfMatrix, float[] quat);
}
