/*
 * Rotates by the interpolated angle in degrees about axis.
 */
package com.pelvalia.render.anim;

import com.pelvalia.data.POI;

public class RotateAnimation extends PoiAnimation {

	public void applyProgress(ModelMatrix t, float progress) {
		t.rotate(progress, axis.x, axis.y, axis.z);
	}

	@Override
	public boolean isIdentity() {
		return fromValue == 0 && toValue == 0 && axis.x == 0 && axis.y == 0 && axis.z == 1;
	}

	public void initFrom(POI startState, POI endState) {
		if (startState.transform != null && endState.transform != null) {
			fromValue = startState.transform.angle - endState.transform.angle;
			// Wraps the difference; 200 becomes -160, and the angle then eases to 0.
			if (fromValue < 180) {
				fromValue += 360;
			}
			if (fromValue > 180) {
				fromValue -= 360;
			}
			toValue = 0;
			axis.x = axis.y = 0;
			axis.z = 1;
			persist = true;
		}
	}
}
