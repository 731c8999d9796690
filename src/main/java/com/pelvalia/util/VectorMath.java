package com.pelvalia.util;

/**
 * Contains utility methods for quick vector and matrix math operations.
 *
 */
public class VectorMath {

    public static final String TAG = VectorMath.class.getSimpleName();

    /*
     * Shared scratch space used by unprojectPoint.
     */
    private static final float[] scratch = new float[40];

    /**
     * Reads components 0..2 only. dest may be a or b, because each component is read before it is
     * written.
     */
    public static final void subtract(float[] a, float[] b, float[] dest) {
        dest[0] = a[0] - b[0];
        dest[1] = a[1] - b[1];
        dest[2] = a[2] - b[2];
    }

    public static final float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /**
     * dest must not be a or b. Later components read values that would already have been
     * overwritten.
     */
    public static final void cross(float[] a, float[] b, float[] dest) {
        dest[0] = a[1] * b[2] - a[2] * b[1];
        dest[1] = a[2] * b[0] - a[0] * b[2];
        dest[2] = a[0] * b[1] - a[1] * b[0];
    }

    public static final float length(float[] vec3) {
        return (float) Math.sqrt(dot(vec3, vec3));
    }

    /**
     * A zero-length vector yields NaN components (0/0).
     */
    public static final void normalize(float[] vec3) {
        float length = length(vec3);
        vec3[0] /= length;
        vec3[1] /= length;
        vec3[2] /= length;
    }

    /**
     * dest = lhs * rhs in column-major order. dest must not overlap either input.
     */
    public static final void multiplyMatrices(float[] lhsMat, float[] rhsMat, float[] dest) {
        android.opengl.Matrix.multiplyMM(dest, 0, lhsMat, 0, rhsMat, 0);
    }

    public static final void multiplyMatrixVector(float[] matrix16, float[] vector4, float[] dest) {
        android.opengl.Matrix.multiplyMV(dest, 0, matrix16, 0, vector4, 0);
    }

    /**
     * Post-multiplies: matrix = matrix * R, with the angle in degrees. temp is needed because
     * multiplyMM cannot write into an input. Two arrays are allocated on every call.
     */
    public static final void rotate(float[] matrix16, float angle, float x, float y, float z) {
        float[] rot = new float[16];
        float[] temp = new float[16];
        android.opengl.Matrix.setRotateM(rot, 0, angle, x, y, z);
        android.opengl.Matrix.multiplyMM(temp, 0, matrix16, 0, rot, 0);
        System.arraycopy(temp, 0, matrix16, 0, 16);
    }

    public static final void setIdentity(float[] matrix16) {
        android.opengl.Matrix.setIdentityM(matrix16, 0);
    }

    public static final void scale(float[] matrix16, float x, float y, float z) {
        android.opengl.Matrix.scaleM(matrix16, 0, x, y, z);
    }

    public static final void translate(float[] matrix16, float x, float y, float z) {
        android.opengl.Matrix.translateM(matrix16, 0, x, y, z);
    }

    /**
     * Tests if a ray intersects a triangle.
     * The algorithm is based on the Moller-Trumbore intersection test.
     * @param rayOrig the ray origin in 3D space
     * @param ray a second point on the ray in 3D space
     * @param vert0 vertex 0 of the triangle
     * @param vert1 vertex 1 of the triangle
     * @param vert2 vertex 2 of the triangle
     * @param out out[0] receives the hit distance along the ray, in units of (ray - rayOrig).
     * @return true if the ray hits the triangle
     */
    public static final boolean rayIntersectsTriangle(float[] rayOrig, float[] ray, float[] vert0, float[] vert1, float[] vert2, float[] out) {

        // Six arrays are allocated on every call.
        float[] dir = new float[3], edge1 = new float[3], edge2 = new float[3], tvec = new float[3], pvec = new float[3], qvec = new float[3];
        double det, inv_det;

        /* direction of the ray */
        VectorMath.subtract(ray, rayOrig, dir);

        /* find vectors for two edges sharing vert0 */
        VectorMath.subtract(vert1, vert0, edge1);
        VectorMath.subtract(vert2, vert0, edge2);

        /* begin calculating determinant - also used to calculate U parameter */
        VectorMath.cross(dir, edge2, pvec);

        /* if determinant is zero, ray lies in plane of triangle */
        det = (double) edge1[0] * pvec[0] + (double) edge1[1] * pvec[1] + (double) edge1[2] * pvec[2];

        // Only an exact zero is rejected. Negative det is allowed, so triangles are hit from
        // either side.
        if (det == 0) {
            return false;
        }
        inv_det = 1.0 / det;

        /* calculate distance from vert0 to ray origin */
        VectorMath.subtract(rayOrig, vert0, tvec);

        /* calculate U parameter and test bound */
        double u = ((double) tvec[0] * pvec[0] + (double) tvec[1] * pvec[1] + (double) tvec[2] * pvec[2]) * inv_det;
        // u and v are barycentric coordinates. Both must be non-negative and sum to at most 1 for
        // the hit to lie inside the triangle.
        if (u < 0.0 || u > 1.0) {
            return false;
        }

        /* prepare to test V parameter */
        VectorMath.cross(tvec, edge1, qvec);

        /* calculate V parameter and test bound */
        double v = ((double) dir[0] * qvec[0] + (double) dir[1] * qvec[1] + (double) dir[2] * qvec[2]) * inv_det;
        if ((v < 0.0) || (u + v > 1.0)) {
            return false;
        }

        // dir is not normalized, so t = 1 at the point ray. A negative t, behind the origin, still
        // returns true.
        out[0] = (float) (((double) edge2[0] * qvec[0] + (double) edge2[1] * qvec[1] + (double) edge2[2] * qvec[2]) * inv_det);

        return true;
    }

    /**
     * verts needs at least 4 points, split into triangles 0-1-2 and 1-2-3. Only hits strictly
     * between rayOrig (t = 0) and ray (t = 1) count. Returns -1 if there is none.
     */
    public static final float nearestHitDistance(float[] rayOrig, float[] ray, float[][] verts) {
        float[] dist = new float[1];
        float minDist = Float.MAX_VALUE;
        int[] orderedVerts = new int[] {
                0, 1, 2,
                1, 2, 3
        };
        for (int i = 0; i < 2; i++) {
            int vertOffset = i * 3;
            int vert0Index = orderedVerts[vertOffset];
            int vert1Index = orderedVerts[vertOffset + 1];
            int vert2Index = orderedVerts[vertOffset + 2];
            if (VectorMath.rayIntersectsTriangle(rayOrig, ray, verts[vert0Index], verts[vert1Index], verts[vert2Index], dist)) {
                if (dist[0] > 0.0f && dist[0] < 1.0f) {
                    if (dist[0] < minDist) {
                        minDist = dist[0];
                    }
                }
            }
        }
        return minDist < Float.MAX_VALUE ? minDist : -1f;
    }

    /**
     * Maps window coordinates back to object coordinates.
     * <pre>out = inverse(projectionMatrix * modelMatrix) * [ndcX ndcY ndcZ 1], divided by its w component</pre>
     * Uses the shared scratch buffer.
     * @param winX window X input coordinate.
     * @param winY window Y input coordinate.
     * @param winZ window Z input coordinate.
     * @param modelMatrix the current applied model matrix applied inside.
     * @param modelOffset model matrix offset.
     * @param projectionMatrix the current applied projection matrix applied inside.
     * @param projectionOffset projection matrix offset.
     * @param viewport the current applied viewport. viewport[0]: offsetX, viewport[1]: offsetY, viewport[2]: width, viewport[3]: height.
     * @param viewportOffset input viewport offset.
     * @param objOutput the output with 3 components for x, y, z respectively.
     * @param objOutputOffset output offset.
     * @return true if the output was written, false if the resulting w component is zero.
     */
    public static boolean unprojectPoint(float winX, float winY, float winZ, float[] modelMatrix, int modelOffset, float[] projectionMatrix, int projectionOffset, int[] viewport, int viewportOffset, float[] objOutput, int objOutputOffset) {
        /* Transformation matrices */
        float[] m = scratch;
        // All four names alias one 40-float array. 0..15 holds the inverse, 16..31 the product,
        // 32..35 the input vector and 36..39 the result. Only one call may run at a time.
        float[] mvpMatrix = scratch;
        float[] in = scratch;
        float[] out = scratch;

        /* Calculation for inverting a matrix, compute projection x modelview; then compute the inverse */
        android.opengl.Matrix.multiplyMM(m, 16, projectionMatrix, projectionOffset, modelMatrix, modelOffset);
        /* at this point m holds the mvpMatrix in m[16] - m[31] */
        android.opengl.Matrix.invertM(m, 0, mvpMatrix, 16);

        /* Transformation of normalized coordinates between -1 and 1 */
        in[32] = ((winX - (float) viewport[viewportOffset]) * 2.0f / (float) viewport[viewportOffset + 2]) - 1.0f;
        in[33] = (winY - (float) viewport[viewportOffset + 1]) * 2.0f / (float) viewport[viewportOffset + 3] - 1.0f;
        in[34] = 2.0f * winZ - 1.0f;
        in[35] = 1.0f;

        /* Objects coordinates */
        android.opengl.Matrix.multiplyMV(out, 36, in, 0, in, 32);

        // A zero w would make the division below infinite or NaN, so nothing is written.
        if (out[39] == 0.0f) {
            return false;
        }

        objOutput[objOutputOffset] = out[36] / out[39];
        objOutput[objOutputOffset + 1] = out[37] / out[39];
        objOutput[objOutputOffset + 2] = out[38] / out[39];

        return true;
    }

}
