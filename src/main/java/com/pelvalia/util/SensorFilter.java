/*
 * Static sensor-fusion state and math, used from the single SensorHandler thread. Accelerometer
 * and magnetometer readings are low-pass filtered and kept raw. fuseAccelMag turns the raw pair
 * into a rotation quaternion and smooths it adaptively into orientationMatrix. integrateGyro sums
 * angular rate times elapsed time into gyroAngles. getFusedOrientation uses that sum to advance
 * the previous fused quaternion, blends in a little of the accelerometer and magnetometer
 * rotation, then clears the sum.
 */
package com.pelvalia.util;

import android.hardware.SensorManager;
import android.util.Log;

public class SensorFilter {

    /**
     * Timestamp of the last gyro reading in nanoseconds; 0 means none has arrived yet.
     */
    private static long lastTimestamp = 0;
    private static float[] rawAccel = { 0.0f, 0.0f, 0.0f };
    private static float[] filteredAccel = { 0.0f, 0.0f, 0.0f };
    private static float[] lastFilteredAccel = { 0.0f, 0.0f, 0.0f };
    private static float[] rawMag = { 0.0f, 0.0f, 0.0f };
    private static float[] filteredMag = { 0.0f, 0.0f, 0.0f };
    private static float[] lastFilteredMag = { 0.0f, 0.0f, 0.0f };
    /**
     * Rotation matrix from the raw accelerometer and magnetometer vectors, refreshed by
     * fuseAccelMag and read by both fusion paths.
     */
    private static float[] accelMagRotation = new float[16];
    private static float[] filteredRotation = new float[16];
    private static float[] orientationMatrix = new float[16];
    private static float[] accelQuat = { 1.0f, 0.0f, 0.0f, 0.0f };
    /**
     * Adaptively smoothed accelerometer and magnetometer rotation, stored as {w, x, y, z}; it
     * starts as identity.
     */
    private static float[] smoothedQuat = { 1.0f, 0.0f, 0.0f, 0.0f };
    /**
     * Angles integrated from gyro rates since the last resetGyroIntegral.
     */
    private static float[] gyroAngles = { 0.0f, 0.0f, 0.0f };
    private static float gyroTotalTime = 0.0f;
    private static double[] scratchQuat = { 0.0d, 0.0d, 0.0d, 0.0d };
    private static boolean initialized = false;
    private static double[] identityQuat = { 1.0d, 0.0d, 0.0d, 0.0d };
    private static float[] remappedAngles = { 0.0f, 0.0f, 0.0f };
    private static float[] scratchVector = { 0.0f, 0.0f, 0.0f };
    private static float[] remapMatrix = { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };
    private static float[] currentQuat = { 1.0f, 0.0f, 0.0f, 0.0f };
    private static float[] remappedQuat = { 1.0f, 0.0f, 0.0f, 0.0f };

    /**
     * Fused orientation that each getFusedOrientation call carries forward; it starts as identity.
     */
    private static float[] blendedQuat = { 1.0f, 0.0f, 0.0f, 0.0f };
    private static float[] alignedQuat = { 1.0f, 0.0f, 0.0f, 0.0f };
    private static float[] scratchQuat2 = { 1.0f, 0.0f, 0.0f, 0.0f };
    private static float[] blendedMatrix = { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };

    private static float[] identityMatrixA = { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };
    private static float[] zeroVector = { 0.0f, 0.0f, 0.0f };

    private static float[] spareQuatA = { 1.0f, 0.0f, 0.0f, 0.0f };
    private static float[] spareQuatB = { 1.0f, 0.0f, 0.0f, 0.0f };

    /**
     * Reorders the angles in place, so the caller's array is changed. For example, {a, b, c}
     * becomes {b, c, a} before the native conversion.
     */
    private static void permuteEulerToMatrix(float[] eulerAngles, float[] m) {
        float pitch, yaw, roll;
        pitch = eulerAngles[0];
        yaw = eulerAngles[1];
        roll = eulerAngles[2];
        eulerAngles[0] = yaw;
        eulerAngles[1] = roll;
        eulerAngles[2] = pitch;
        AngleUtils.eulerToTransformationMatrix(eulerAngles, 2, 0, 1, true, true, false, m);
    }

    private static float[] getAccelMagRotation() {
        return accelMagRotation;
    }

    public static float[] getOrientationMatrix(float[] m) {
        if (m != null) {
            // The caller's array must hold at least 16 floats; with null, a new copy is returned
            // so the internal matrix is not shared.
            System.arraycopy(orientationMatrix, 0, m, 0, orientationMatrix.length);
            return m;
        } else {
            return orientationMatrix.clone();
        }
    }

    public static void fuseAccelMag() {
        SensorManager.getRotationMatrix(accelMagRotation, null, rawAccel, rawMag);
        // The filtered vectors give their own rotation matrix in filteredRotation.
        SensorManager.getRotationMatrix(filteredRotation, null, filteredAccel, filteredMag);

        AngleUtils.transfMatrixToQuat(getAccelMagRotation(), accelQuat);

        // Quaternion negation.
        if (accelQuat[0] < 0.0f) {
            for (int i = 0; i < 4; ++i) {
                // q and -q describe the same rotation; forcing w to be non-negative keeps the w
                // comparison with smoothedQuat meaningful.
                accelQuat[i] = -accelQuat[i];
            }
        }

        // Compute the alpha which is used to smooth between new and old measurements.
        float alpha;
        if (smoothedQuat[0] > accelQuat[0]) {
            alpha = smoothedQuat[0] - accelQuat[0];
        } else {
            alpha = accelQuat[0] - smoothedQuat[0];
        }

        // amplify the difference
        alpha *= 4.0f;

        // this is the alpha value the way it's going to be, min 0.0002 and max 1.0
        alpha = Math.max(0.0002f, Math.min(1.0f, alpha));

        // now smooth between new and old measurement.
        for (int i = 0; i < 4; ++i) {
            smoothedQuat[i] = accelQuat[i] * alpha + smoothedQuat[i] * (1.0f - alpha);
        }
        // The weighted sum of two unit quaternions is shorter than unit length, so it is
        // normalized before conversion.
        Quaternion.normalize(smoothedQuat);
        AngleUtils.quatToTransfMatrix(smoothedQuat, orientationMatrix);
    }

    public static float[] getFusedOrientation(float[] m) {

        // remap the integrated gyro angles to the device axes
        System.arraycopy(gyroAngles, 0, remappedAngles, 0, gyroAngles.length);

        float nx = remappedAngles[0], ny = remappedAngles[1], nz = remappedAngles[2];
        // Gyro angles (x, y, z) become (-z, -x, y) here; permuteEulerToMatrix then reorders them,
        // so the native call receives (-x, y, -z).
        remappedAngles[0] = -nz;
        remappedAngles[1] = -nx;
        remappedAngles[2] = ny;

        permuteEulerToMatrix(remappedAngles, remapMatrix);

        AngleUtils.transfMatrixToQuat(remapMatrix, remappedQuat);
        // The current reference is the raw accelerometer and magnetometer rotation, not the
        // smoothed one.
        AngleUtils.transfMatrixToQuat(getAccelMagRotation(), currentQuat);

        final float alpha = 0.995f;
        // Applies the rotation integrated since the last call to the previous fused orientation.
        Quaternion.multiply(blendedQuat, remappedQuat, alignedQuat);
        Quaternion.normalize(alignedQuat);

        // normalize rotation direction
        float dot = alignedQuat[0] * currentQuat[0] + alignedQuat[1] * currentQuat[1]
                + alignedQuat[2] * currentQuat[2] + alignedQuat[3] * currentQuat[3];

        // Negating when the dot product is negative blends along the shorter path between the two
        // equivalent signs.
        if (dot < 0.0f) {
            for (int i = 0; i < 4; ++i) {
                alignedQuat[i] = -alignedQuat[i];
            }
        }

        // Blend rotations together.
        for (int i = 0; i < 4; ++i) {
            // Each step keeps 99.5% of the gyro-propagated rotation and pulls 0.5% toward the
            // accelerometer and magnetometer rotation, which slowly corrects drift.
            blendedQuat[i] = alignedQuat[i] * alpha + currentQuat[i] * (1.f - alpha);
        }
        Quaternion.normalize(blendedQuat);

        // Reset for next integral.
        resetGyroIntegral();

        // Return the fused rotation as a transformation matrix.
        AngleUtils.quatToTransfMatrix(blendedQuat, blendedMatrix);
        if (m != null) {
            System.arraycopy(blendedMatrix, 0, m, 0, blendedMatrix.length);
            return m;
        } else {
            return blendedMatrix.clone();
        }

    }

    public static void resetGyroIntegral() {
        gyroTotalTime = 0;
        gyroAngles[0] = 0;
        gyroAngles[1] = 0;
        gyroAngles[2] = 0;
    }

    public static void filterAccelerometer(SensorReading event) {
        System.arraycopy(event.values, 0, rawAccel, 0, event.values.length);
        float alpha = 0.666f;
        for (int i = 0; i < 3; ++i) {
            // Exponential smoothing: for example, a previous value of 9.0 and a raw value of 9.6
            // give 0.666 times 9.6 plus 0.334 times 9.0, which is 9.3996.
            filteredAccel[i] = (rawAccel[i] * alpha) + (lastFilteredAccel[i] * (1.0f - alpha));
        }
        // After this both names refer to one array, so each new value blends with the previous
        // filtered value.
        lastFilteredAccel = filteredAccel;
    }

    public static void filterMagnetometer(SensorReading event) {
        System.arraycopy(event.values, 0, rawMag, 0, event.values.length);
        float alpha = 0.666f;
        for (int i = 0; i < 3; ++i) {
            filteredMag[i] = (rawMag[i] * alpha) + (lastFilteredMag[i] * (1.0f - alpha));
        }
        lastFilteredMag = filteredMag;
    }

    public static void integrateGyro(SensorReading event) {
        if (lastTimestamp != 0) {
            // Nanoseconds to seconds: readings 20,000,000 ns apart give 0.02 s, and a rate of 0.5
            // rad/s then adds 0.01.
            float t = (event.timestamp - lastTimestamp) * 0.000000001f;
            gyroAngles[0] += event.values[0] * t;
            gyroAngles[1] += event.values[1] * t;
            gyroAngles[2] += event.values[2] * t;
            gyroTotalTime += t;
        }
        // The first reading only records its timestamp, because there is no interval to integrate
        // yet.
        lastTimestamp = event.timestamp;
    }

    public static void logLightLevel(SensorReading event) {
        float lux = event.values[0];
        Log.d("SensorInterpreter", "LIGHT LEVEL = " + lux);
    }
}
