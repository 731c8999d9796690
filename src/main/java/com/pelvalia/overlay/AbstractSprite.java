/*
 * Base class for textured quads drawn with fixed-function OpenGL ES. All instances share one
 * static vertex buffer for a unit square centred on the origin, and each instance owns texture
 * coordinates built by setTextureRect. On its first call, draw runs the subclass's drawContent; it
 * runs again only after reset clears the flag. Each draw then scales the caller's transform in x,
 * binds the texture through the overridable bindTexture, draws a four-vertex triangle strip and
 * calls restoreState. rayIntersect runs the same four corners through the given matrix for hit
 * testing.
 */
package com.pelvalia.overlay;

import android.view.MotionEvent;

import com.pelvalia.render.anim.ModelMatrix;
import com.pelvalia.util.VectorMath;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Abstract base class for layers.
 */
public abstract class AbstractSprite implements Renderable {

	private static final String tag = AbstractSprite.class.getSimpleName();

	/** Shared vertices of a quad with a size of 1x1. */
	protected static FloatBuffer vertexBuffer;

	/** Texture coordinates of the quad. */
	protected FloatBuffer texCoordBuffer;

	/** Texture identifier. */
	protected int textureId;

	/** Visibility flag. */
	protected boolean visible;
	
	/** Layer scaling along the x axis. */
	protected float scale = 1;
	
	protected boolean initialized = false;
	
	static {
		// The corners are in strip order (bottom-left, bottom-right, top-left, top-right), so a
		// four-vertex GL_TRIANGLE_STRIP gives two triangles that cover the square.
		float[] buffer = { -0.5f, -0.5f, 0.0f, 
				0.5f, -0.5f, 0.0f,
				-0.5f, 0.5f, 0.0f, 
				0.5f, 0.5f, 0.0f };
		
		// 12 floats at 4 bytes each is 48 bytes. GL reads the memory directly, so the buffer must
		// be direct and in native byte order.
		ByteBuffer vbb = ByteBuffer.allocateDirect(buffer.length * 4);
		vbb.order(ByteOrder.nativeOrder());

		vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.put(buffer);
		// put leaves the position at the end, so rewind it or glVertexPointer would start past the
		// data.
		vertexBuffer.position(0);
	}
	
	/** 
	 * Default constructor.
	 * 
	 * @param scale Layer scaling along the x axis.
	 */
	public AbstractSprite(float scale) {
		this.scale = scale;
		// Installs texture coordinates covering the whole texture, 0 to 1 in u and v, so
		// texCoordBuffer is never null once constructed.
		setSize(1, 1);
	}
	
	/** Z order of layers. */
	@Override
	public int getZOrder() {
		return 1;
	}

	@Override
	public boolean isHitTestable() {
		return true;
	}

	@Override
	public boolean onTouch(MotionEvent event, float[] startVector, float[] direction, int[] viewport) {
		return false;
	}

	@Override
	public void draw(GL10 gl, ModelMatrix transformMatrix, float alpha, float brightness, boolean focused, int sizeIndex) {
		
		// Content is rendered lazily on the GL thread that calls draw; reset sets initialized back
		// to false so the next draw renders it again.
		if ( !initialized ) {
			drawContent(gl);
			initialized = true;
		}
		
		gl.glPushMatrix();
		
		// The x scale is applied to transformMatrix before it is loaded into GL; the push/pop pair
		// restores only the GL matrix stack.
		transformMatrix.scaleBy(scale, 1, 1);
		transformMatrix.applyGl(gl);

		// Enable client states.
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		// Bind the texture.
		bindTexture(gl);
		
		// Set the object colours; the first value is used as alpha.
		gl.glColor4f(
				brightness, 
				brightness,  
				brightness, 
				alpha);

		// Draw the vertices as triangle strip.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
		// Four vertices from index 0 form the two triangles of the quad.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

		// Restore default colour.
		gl.glColor4f(1f, 1f, 1f, 1f);

		// Popping before restoreState means subclass cleanup runs with the caller's matrix back in
		// place.
		gl.glPopMatrix();
		
		restoreState(gl);
	}

	@Override
	public float rayIntersect(float[] startVector, float[] direction, ModelMatrix transformMatrix) {
		
		// Starts from identity and lets transformMatrix apply itself, which leaves the full model
		// matrix as a float[16].
		float modelMatrix[] = new float[16];
		VectorMath.setIdentity(modelMatrix);
		transformMatrix.transform(modelMatrix);
		
		// Same corners as vertexBuffer, written in homogeneous form with w = 1 so the matrix's
		// translation is applied.
		float vertices[][] = new float[4][4];
		
		// left bottom front
		vertices[0][0] = -0.5f;
		vertices[0][1] = -0.5f;
		vertices[0][2] = 0;
		vertices[0][3] = 1;
		
		// right bottom front
		vertices[1][0] = 0.5f;
		vertices[1][1] = -0.5f;
		vertices[1][2] = 0;
		vertices[1][3] = 1;
		
		// left top front
		vertices[2][0] = -0.5f;
		vertices[2][1] = 0.5f;
		vertices[2][2] = 0;
		vertices[2][3] = 1;
		
		// right top front
		vertices[3][0] = 0.5f;
		vertices[3][1] = 0.5f;
		vertices[3][2] = 0;
		vertices[3][3] = 1;
		
		float[][] vertexCache = new float[4][4];
		// Counts i down through 3, 2, 1, 0; each corner is transformed on its own, so the order
		// does not matter.
		for ( int i = 4; --i >= 0; ) {
			VectorMath.multiplyMatrixVector(modelMatrix, vertices[i], vertexCache[i]);
		}

		return VectorMath.nearestHitDistance(startVector, direction, vertexCache);
	}

	@Override
	public boolean isDirty() {
		return false;
	}
	
	@Override
	public boolean isFullscreen() {
		return false;
	}

	/**
	 * Render any content for the sprite.
	 * 
	 * @param gl Graphics library.
	 */
	protected abstract void drawContent(GL10 gl);
	
	/**
	 * Bind the texture for drawing the sprite.
	 * 
	 * @param gl Graphics library.
	 */
	protected void bindTexture(GL10 gl) {
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
	}
	
	/**
	 * Restore any render state to the default.
	 * 
	 * @param gl Graphics library.
	 */
	protected void restoreState(GL10 gl) {
	}

	/**
	 * Set the visibility of this sprite.
	 * 
	 * @param visible Whether the sprite is drawn.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Reset renderable back to original state.
	 * After this has been called, the content will need
	 * to be rendered again.
	 */
	public void reset() {
		initialized = false;
	}
	
	public void release() {
		
	}
	
	/**
	 * Set the texture coordinates.
	 * 
	 * @param lowU 
	 *            Lower x coordinate.
	 * 
	 * @param highU 
	 *            Upper x coordinate.
	 * 
	 * @param lowV 
	 *            Lower y coordinate.
	 * 
	 * @param highV 
	 *            Upper y coordinate.
	 */
	protected void setTextureRect(float lowU, float highU, float lowV,
			float highV) {
		// The pairs follow vertexBuffer's corner order, so the bottom corners get highV and the
		// top corners lowV, which puts the top rows of the texture at the top of the quad. For
		// example, setSize(1, 1) gives (0,1), (1,1), (0,0), (1,0).
		float[] textureArray = { 
				lowU, highV, 
				highU, highV, 
				lowU, lowV, 
				highU,lowV 
		};
		
		// 8 floats make 32 bytes. Each call allocates a new direct buffer, which replaces the
		// previous one.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(textureArray.length * 4);

		byteBuffer.order(ByteOrder.nativeOrder());
		texCoordBuffer = byteBuffer.asFloatBuffer();
		texCoordBuffer.put(textureArray);
		texCoordBuffer.position(0);
	}
	
	protected void setSize(float width, float height) {
		// Width and height are extents in texture coordinates, not pixels; setSize(0.5f, 1) maps
		// only the left half of the texture onto the quad.
		setTextureRect(0f, width, 0f, height);
	}
	
	protected void setScale(float scale) {
		this.scale = scale;
	}
	
	protected static boolean isValidTextureSize(int size) {
		// Accepts only powers of two from 4 to 512; 2, 1, zero, negative values and anything above
		// 512 give false.
		return  size == 512 || 
				size == 256 || 
				size == 128 || 
				size == 64 ||
				size == 32 ||
				size == 16 ||
				size == 8 ||
				size == 4;
	}
	
	/**
	 * Each threshold is 1.5 times the next lower power, so a size rounds to the nearest power of
	 * two rather than up: 100 gives 128, 300 gives 256, 400 gives 512, and 3 gives 2. Anything
	 * above 384 is capped at 512.
	 */
	protected int nextTextureSize(int size) {

		// Only powers of 2 are accepted by OpenGL.
		if (size > 384) {
			return 512;
		} else if (size > 192) {
			return 256;
		} else if (size > 96) {
			return 128;
		} else if (size > 48) {
			return 64;
		} else if (size > 24) {
			return 32;
		} else if (size > 12) {
			return 16;
		} else if (size > 6) {
			return 8;
		} else if (size > 3) {
			return 4;
		} else {
			return 2;
		}
	}
}
