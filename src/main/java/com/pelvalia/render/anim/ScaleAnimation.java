/*
 * Scales along axis by the interpolated factor.
 */
package com.pelvalia.render.anim;

import com.pelvalia.data.POI;

public class ScaleAnimation extends PoiAnimation {

	public void applyProgress(ModelMatrix t, float progress) {
		// Axis components of 1 take progress, 0 keep 1: axis (1,0,1) at 0.5 gives (0.5,1,0.5).
		t.scaleBy(1 * (1 - axis.x) + progress * axis.x, 1 * (1 - axis.y) + progress * axis.y, 1 * (1 - axis.z) + progress * axis.z);
	}

	@Override
	public boolean isIdentity() {
		return fromValue == 1 && toValue == 1 && axis.x == 1 && axis.y == 1 && axis.z == 1;
	}

	public void initFrom(POI startState, POI endState) {
		if (startState.transform != null && endState.transform != null) {
			// Old over new scale, for example 2/4 gives 0.5 growing to 1.
			fromValue = startState.transform.scale / endState.transform.scale;
			toValue = 1;
			axis.x = axis.y = axis.z = 1;
			persist = true;
		}
	}
}
