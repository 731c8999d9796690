/*
 * Plain holder of the loader's result: its arrays are indexed from 0, while faces hold 1-based
 * indices into them, and the bounds span all vertices.
 */
package com.pelvalia.model3d;

/**
 * A triangle mesh with its materials, as read by Model3DLoader.
 */
public class Model3D {
    public Point3 boundsMin;
    public Point3 boundsMax;
    public Point3[] vertices;
    public Vector2[] texCoords;
    public Point3[] normals;
    public Face[] faces;
    public Material[] materials;
    /** The material switches in face order, or null when the model names no material. */
    public IndexPair[] edges;
}
