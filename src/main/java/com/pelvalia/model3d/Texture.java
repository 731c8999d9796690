/*
 * Base texture type holding one encoded picture; subclasses report another getType, so callers can
 * tell frame sequences apart, and getData stays the first picture.
 */
package com.pelvalia.model3d;

/**
 * A texture picture of a material, kept as the encoded bytes of the picture file.
 */
public class Texture {
    /** A single picture. */
    public static final int TYPE_IMAGE = 1;
    /** A timed sequence of pictures, see FrameSequence. */
    public static final int TYPE_FRAME_SEQUENCE = 2;

    private final byte[] data;

    public Texture(byte[] data) {
        this.data = data;
    }

    public int getType() {
        return TYPE_IMAGE;
    }

    /** The encoded picture (PNG or JPEG), or the first frame of a sequence. */
    public byte[] getData() {
        return data;
    }
}
