/*
 * Plain mutable float triple that the loader uses for vertex positions, normals and the two bounds
 * corners.
 */
package com.pelvalia.model3d;

/**
 * A point or direction in model space: a vertex position or a vertex normal.
 */
public class Point3 {
    public float x;
    public float y;
    public float z;

    public Point3() {
    }

    public Point3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
