/*
 * Builds the eight corners from two points; init then derives the center, unit edge directions and
 * half edge lengths from them. intersect expresses a ray in the box's own frame and narrows a
 * [tmin, tmax] range with one clipPlane call per face. The range array is shared by the six calls,
 * and any call that returns false ends the test as a miss.
 */
package com.pelvalia.util;

/**
 * The box spanned by two opposite corners, kept as a center, three unit axes and half extents for
 * a slab ray test.
 */
public class BoundingBox
{
	private float[][] corners;
	private float[] center;
	private float[][] axes;
	private float[] halfExtents;

	/**
	 * The corner index bits choose bottomRight for x (bit 0), z (bit 1) and y (bit 2). init relies
	 * on corners 1, 2 and 4 being the edge neighbours of corner 0.
	 */
	public BoundingBox(float[] topLeft, float[] bottomRight)
	{
		corners = new float[8][3];
		corners[0][0] = topLeft[0];
		corners[0][1] = topLeft[1];
		corners[0][2] = topLeft[2];

		corners[1][0] = bottomRight[0];
		corners[1][1] = topLeft[1];
		corners[1][2] = topLeft[2];

		corners[2][0] = topLeft[0];
		corners[2][1] = topLeft[1];
		corners[2][2] = bottomRight[2];

		corners[3][0] = bottomRight[0];
		corners[3][1] = topLeft[1];
		corners[3][2] = bottomRight[2];

		corners[4][0] = topLeft[0];
		corners[4][1] = bottomRight[1];
		corners[4][2] = topLeft[2];

		corners[5][0] = bottomRight[0];
		corners[5][1] = bottomRight[1];
		corners[5][2] = topLeft[2];

		corners[6][0] = topLeft[0];
		corners[6][1] = bottomRight[1];
		corners[6][2] = bottomRight[2];

		corners[7][0] = bottomRight[0];
		corners[7][1] = bottomRight[1];
		corners[7][2] = bottomRight[2];

		init();
	}

	/**
	 * Example: topLeft (0,0,0) and bottomRight (4,2,6) give center (2,1,3) and halfExtents
	 * (2,3,1), in x, z, y order.
	 */
	private void init()
	{
		center = new float[3];
		for(int i =0; i < 8; i++)
		{
			center[0] += corners[i][0];
			center[1] += corners[i][1];
			center[2] += corners[i][2];
		}
		
		center[0] /= 8;
		center[1] /= 8;
		center[2] /= 8;
		
		axes = new float[3][3];
		// Edges run from corner 0 to its neighbours; where bottomRight is below topLeft on a
		// coordinate the axis points negative, while the half extent stays positive.
		VectorMath.subtract(corners[1], corners[0], axes[0]);
		VectorMath.subtract(corners[2], corners[0], axes[1]);
		VectorMath.subtract(corners[4], corners[0], axes[2]);

		VectorMath.normalize(axes[0]);
		VectorMath.normalize(axes[1]);
		VectorMath.normalize(axes[2]);

		halfExtents = new float[3];
		float[] edge = new float[3];
		
		VectorMath.subtract(corners[1], corners[0], edge);
		halfExtents[0] = VectorMath.length(edge) / 2f;
		
		VectorMath.subtract(corners[2], corners[0], edge);
		halfExtents[1] = VectorMath.length(edge) / 2f;
		
		VectorMath.subtract(corners[4], corners[0], edge);		
		halfExtents[2] = VectorMath.length(edge) / 2f;
	}

	/**
	 * Returns the entry t, or the exit t when the start is inside, or -1 on a miss. t is measured
	 * in multiples of dir's length.
	 */
	public float intersect(float[] start, float[] dir)
	{
		boolean result = true;
		// [0] = tmin, [1] = tmax; narrowed by clipPlane
		float[] range = new float[2];
		range[0] = 0.0f;
		range[1] = Float.MAX_VALUE;
		
		float[] p = new float[3];
		// d is the start's offset from the center along each axis and w the direction's step along
		// it, so the ray at t lies at d + w * t in box coordinates.
		VectorMath.subtract(start, center, p);
		float[] d = new float[3];
		d[0] = VectorMath.dot(p, axes[0]);
		d[1] = VectorMath.dot(p, axes[1]);
		d[2] = VectorMath.dot(p, axes[2]);
		
		float[] w = new float[3];
		w[0] = VectorMath.dot(dir, axes[0]);
		w[1] = VectorMath.dot(dir, axes[1]);
		w[2] = VectorMath.dot(dir, axes[2]);
		
		// Each axis is clipped twice, once for each face of its slab.
		result = result && clipPlane( w[0], -d[0] - halfExtents[0], range);
		result = result && clipPlane(-w[0],  d[0] - halfExtents[0], range);
		result = result && clipPlane( w[1], -d[1] - halfExtents[1], range);
		result = result && clipPlane(-w[1],  d[1] - halfExtents[1], range);
		result = result && clipPlane( w[2], -d[2] - halfExtents[2], range);
		result = result && clipPlane(-w[2],  d[2] - halfExtents[2], range);
		
		if(result)
		{
			// tmin still at 0 means the start is inside or on the box, so the exit t is used; tmax
			// still at MAX_VALUE means every w was 0, a zero direction, which falls through to -1.
			// The example returns 2, the point (0,1,3) on the x = 0 face.
			if(range[0] != 0)
				return range[0];
			if(range[1] != Float.MAX_VALUE)
				return range[1];
		}

		return -1;
	}
	
	/**
	 * Returns false when the ray lies wholly outside this face. When denom is 0 the ray is
	 * parallel to the face and counts as inside only if numer <= 0.
	 */
	private boolean clipPlane(float denom, float numer, float[] range)
	{
		if(denom > 0.0)
		{
			// Multiplies instead of dividing: for positive denom, numer > denom * tmax means numer
			// / denom > tmax; denom * MAX_VALUE may overflow to infinity, which still compares
			// correctly.
			if(numer > denom * range[1])
				return false;
			if(numer > denom * range[0])
				range[0] = numer / denom;
			return true;
		}
		else if (denom < 0.0)
		{
			// A negative denom flips the inequalities, so this face can only lower tmax.
			if(numer > denom * range[0])
				return false;
			if(numer > denom * range[1])
				range[1] = numer / denom;
			return true;
		}
		else
		{
			return numer <= 0.0;
		}
	}
}
