/*
 * Holds a model transform as three separate parts: a summed translation, a 4x4 rotation matrix and
 * per-axis scale. applyGl and transform apply them in this order. Translations add and scales
 * multiply, independent of any rotation, so calls can come in any order within a frame. Getters
 * return the internal arrays, not copies.
 */
package com.pelvalia.render.anim;

import android.opengl.Matrix;

import com.pelvalia.util.VectorMath;

import javax.microedition.khronos.opengles.GL10;

public class ModelMatrix {
	private float[] translation = new float[3];
	private float[] scale = new float[3];
	private float[] matrix = new float[16];

	public ModelMatrix() {
		reset();
	}

	public void reset() {
		translation[0] = 0;
		translation[1] = 0;
		translation[2] = 0;
		scale[0] = 1;
		scale[1] = 1;
		scale[2] = 1;
		Matrix.setIdentityM(matrix, 0);
	}

	public void applyGl(GL10 gl) {
		gl.glTranslatef(translation[0], translation[1], translation[2]);
		// OpenGL post-multiplies, so vertices are scaled first, then rotated, then translated.
		gl.glMultMatrixf(matrix, 0);
		gl.glScalef(scale[0], scale[1], scale[2]);
	}

	/*
	 * applies the translation, the rotation matrix and the scale to the given 4x4 matrix
	 */
	public void transform(float[] vec) {
		VectorMath.translate(vec, translation[0], translation[1], translation[2]);
		// A fresh array each call keeps the product from overwriting its own input.
		float[] newvec = new float[16];
		VectorMath.multiplyMatrices(vec, matrix, newvec);
		System.arraycopy(newvec, 0, vec, 0, 16);
		VectorMath.scale(vec, scale[0], scale[1], scale[2]);
	}

	public void rotate(float ang, float x, float y, float z) {
		VectorMath.rotate(matrix, ang, x, y, z);
	}

	public void translate(float x, float y, float z) {
		translation[0] += x;
		translation[1] += y;
		translation[2] += z;
	}

	public void scaleBy(float x, float y, float z) {
		scale[0] *= x;
		scale[1] *= y;
		scale[2] *= z;
	}

	public float[] getTranslation() {
		return translation;
	}

	public float[] getScale() {
		return scale;
	}

	public float[] getMatrix() {
		return matrix;
	}

	public void copyFrom(ModelMatrix other) {
		System.arraycopy(other.translation, 0, translation, 0, 3);
		System.arraycopy(other.scale, 0, scale, 0, 3);
		System.arraycopy(other.matrix, 0, matrix, 0, 16);
	}
}
