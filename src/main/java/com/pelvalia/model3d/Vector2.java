/*
 * Plain float pair filled from vt lines; v is 0 when the line gives only u.
 */
package com.pelvalia.model3d;

/**
 * A texture coordinate as written in the model (v runs upwards).
 */
public class Vector2 {
    public float u;
    public float v;

    public Vector2(float u, float v) {
        this.u = u;
        this.v = v;
    }
}
