/*
 * Draws the camera image as a full-screen quad with OpenGL ES 1. The constructor pads the frame
 * size up to power-of-two texture sides and builds the quad's buffers. draw creates an empty
 * texture of that size on first use, binds it, has the tracking manager upload the frame for the
 * timestamp, and renders the quad.
 */
package com.pelvalia.camera;

import com.pelvalia.tracking.TrackingManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the camera frame the tracker buffered for a timestamp as a textured quad over [-1, 1].
 */
public class TextureRenderer {

    private final TrackingManager trackingManager;
    private final int frameWidth;
    private final int frameHeight;
    private final int textureWidth;
    private final int textureHeight;
    private final int[] textureIds = new int[1];
    private boolean textureCreated;
    private final FloatBuffer vertices;
    private final FloatBuffer texCoords;

    TextureRenderer(TrackingManager trackingManager, int frameWidth, int frameHeight) {
        this.trackingManager = trackingManager;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        // GL ES 1 textures have power-of-two sides; the frame fills the top-left part.
        this.textureWidth = Integer.highestOneBit(frameWidth - 1) << 1;
        this.textureHeight = Integer.highestOneBit(frameHeight - 1) << 1;
        // u and v are the share of the texture the frame covers, e.g. 640/1024 = 0.625 and 480/512
        // = 0.9375, so the quad samples the frame and never the padding.
        float u = (float) frameWidth / textureWidth;
        float v = (float) frameHeight / textureHeight;
        // Row 0 of the frame is its top, at texture coordinate 0.
        vertices = floatBuffer(new float[] { -1, -1, 1, -1, -1, 1, 1, 1 });
        // Vertices run bottom-left, bottom-right, top-left, top-right for a triangle strip, so the
        // bottom screen corners take texture row v, the frame's last row.
        texCoords = floatBuffer(new float[] { 0, v, u, v, 0, 0, u, 0 });
    }

    public void draw(GL10 gl, long timestamp) {
        if (!textureCreated) {
            createTexture(gl);
        }
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
        // The texture is bound first so that the frame upload lands in this texture.
        trackingManager.changeCameraTexture(timestamp, frameWidth, frameHeight);

        // Opaque white leaves the texture's own colours unchanged under the default modulate mode.
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }

    private void createTexture(GL10 gl) {
        gl.glGenTextures(1, textureIds, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        // Room for the RGB frames changeCameraTexture uploads.
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, textureWidth, textureHeight, 0, GL10.GL_RGB,
                GL10.GL_UNSIGNED_BYTE, null);
        textureCreated = true;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // glVertexPointer reads direct storage in native byte order; position is reset after put
        // so drawing starts at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
