/*
 * Plain mutable three-float vector used as an animation axis.
 */
package com.pelvalia.render.anim;

public class Vector3 {
	float x;
	float y;
	float z;

	Vector3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
