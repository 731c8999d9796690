/*
 * Plain data for one material, filled from MTL statements; any statement that is absent leaves its
 * default: ambient 0.2 grey, diffuse 0.8 grey, no specular, opaque.
 */
package com.pelvalia.model3d;

/**
 * A material of a model: colours, shininess, opacity and an optional texture.
 */
public class Material {
    public String name;
    public Vector3 ambient = new Vector3(0.2f, 0.2f, 0.2f);
    public Vector3 diffuse = new Vector3(0.8f, 0.8f, 0.8f);
    public Vector3 specular = new Vector3(0f, 0f, 0f);
    public float shininess;
    public float alpha = 1f;
    /** Drawn with blending and alpha test: set for translucent or textured materials. */
    public boolean visible;
    /** 1 draws the material unlit, in its diffuse colour. */
    public int blendMode;
    /** The first GL texture slot of the texture, given when the textures are loaded. */
    public int index;
    /**
     * Null for an untextured material; may be a FrameSequence.
     */
    public Texture texture;

    public Material(String name) {
        this.name = name;
    }
}
