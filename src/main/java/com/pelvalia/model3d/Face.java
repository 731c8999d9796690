/*
 * Holds one triangle as three parallel index arrays, where slot i of each array belongs to corner
 * i.
 */
package com.pelvalia.model3d;

/**
 * One triangle: the 1-based indices of its corners' vertices, texture coordinates and normals.
 * A texture or normal index of 0 means the corner has none.
 */
public class Face {
    public int[] vertexIndices = new int[3];
    public int[] texIndices = new int[3];
    public int[] normalIndices = new int[3];
}
