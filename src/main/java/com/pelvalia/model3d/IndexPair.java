/*
 * A pair of ints marking where a material run begins; Model3DLoader records one per usemtl
 * statement, at the face count reached so far.
 */
package com.pelvalia.model3d;

/**
 * A material switch: from face faceOffset on, the faces are drawn with material materialIndex.
 */
public class IndexPair {
    public int faceOffset;
    public int materialIndex;

    public IndexPair(int faceOffset, int materialIndex) {
        this.faceOffset = faceOffset;
        this.materialIndex = materialIndex;
    }
}
