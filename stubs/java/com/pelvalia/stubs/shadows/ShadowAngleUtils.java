// Stands in for the native library Helios behind com.pelvalia.util.AngleUtils: the rotation math in
// Java, and replaces the static initializer that loads the library.
package com.pelvalia.stubs.shadows;

import com.pelvalia.util.AngleUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Rotations as 4x4 row-major matrices, laid out as SensorManager.getRotationMatrix writes them
 * (rotation in the upper 3x3, element 15 = 1), and as quaternions {w, x, y, z}.
 */
@Implements(value = AngleUtils.class)
public class ShadowAngleUtils {

    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * Rotation by three angles (radians) about the x, y and z axes, taken from
     * eulerAngles[horizontal], eulerAngles[vertical] and eulerAngles[axes]. The first flag turns the
     * sign of the z angle (every other axis after the vertical one), the second that of the x angle;
     * opposite_relationship multiplies z*y*x instead of x*y*z.
     */
    @Implementation
    protected static void eulerToTransformationMatrix(float[] eulerAngles, int axes, int horizontal, int vertical,
            boolean every_other_vertical_negative, boolean every_other_horizontal_negative,
            boolean opposite_relationship, float[] transfMatrix) {
        double ax = eulerAngles[horizontal] * (every_other_horizontal_negative ? -1 : 1);
        double ay = eulerAngles[vertical];
        double az = eulerAngles[axes] * (every_other_vertical_negative ? -1 : 1);
        double[] rx = { 1, 0, 0, 0, Math.cos(ax), -Math.sin(ax), 0, Math.sin(ax), Math.cos(ax) };
        double[] ry = { Math.cos(ay), 0, Math.sin(ay), 0, 1, 0, -Math.sin(ay), 0, Math.cos(ay) };
        double[] rz = { Math.cos(az), -Math.sin(az), 0, Math.sin(az), Math.cos(az), 0, 0, 0, 1 };
        double[] r = opposite_relationship ? multiply(multiply(rz, ry), rx) : multiply(multiply(rx, ry), rz);
        write(r, transfMatrix);
    }

    @Implementation
    protected static int quatToTransfMatrix(float[] quat, float[] transfMatrix) {
        double n = Math.sqrt(quat[0] * quat[0] + quat[1] * quat[1] + quat[2] * quat[2] + quat[3] * quat[3]);
        if (n == 0.0) {
            return -1;
        }
        double w = quat[0] / n, x = quat[1] / n, y = quat[2] / n, z = quat[3] / n;
        double[] r = {
            1 - 2 * (y * y + z * z), 2 * (x * y - w * z), 2 * (x * z + w * y),
            2 * (x * y + w * z), 1 - 2 * (x * x + z * z), 2 * (y * z - w * x),
            2 * (x * z - w * y), 2 * (y * z + w * x), 1 - 2 * (x * x + y * y) };
        write(r, transfMatrix);
        return 0;
    }

    @Implementation
    protected static int transfMatrixToQuat(float[] m, float[] quat) {
        double r00 = m[0], r01 = m[1], r02 = m[2];
        double r10 = m[4], r11 = m[5], r12 = m[6];
        double r20 = m[8], r21 = m[9], r22 = m[10];
        double trace = r00 + r11 + r22;
        double w, x, y, z;
        // The largest of w, x, y, z is found first, so the division below stays well away from 0.
        if (trace > 0) {
            double s = Math.sqrt(trace + 1.0) * 2;
            w = 0.25 * s;
            x = (r21 - r12) / s;
            y = (r02 - r20) / s;
            z = (r10 - r01) / s;
        } else if (r00 > r11 && r00 > r22) {
            double s = Math.sqrt(1.0 + r00 - r11 - r22) * 2;
            w = (r21 - r12) / s;
            x = 0.25 * s;
            y = (r01 + r10) / s;
            z = (r02 + r20) / s;
        } else if (r11 > r22) {
            double s = Math.sqrt(1.0 + r11 - r00 - r22) * 2;
            w = (r02 - r20) / s;
            x = (r01 + r10) / s;
            y = 0.25 * s;
            z = (r12 + r21) / s;
        } else {
            double s = Math.sqrt(1.0 + r22 - r00 - r11) * 2;
            w = (r10 - r01) / s;
            x = (r02 + r20) / s;
            y = (r12 + r21) / s;
            z = 0.25 * s;
        }
        quat[0] = (float) w;
        quat[1] = (float) x;
        quat[2] = (float) y;
        quat[3] = (float) z;
        return 0;
    }

    private static double[] multiply(double[] a, double[] b) {
        double[] c = new double[9];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                c[i * 3 + j] = a[i * 3] * b[j] + a[i * 3 + 1] * b[3 + j] + a[i * 3 + 2] * b[6 + j];
            }
        }
        return c;
    }

    private static void write(double[] r, float[] m) {
        for (int i = 0; i < 16; i++) {
            m[i] = 0.0f;
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                m[i * 4 + j] = (float) r[i * 3 + j];
            }
        }
        m[15] = 1.0f;
    }
}
