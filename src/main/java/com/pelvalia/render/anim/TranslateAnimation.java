/*
 * Moves along axis by the interpolated fraction, so axis holds the whole offset.
 */
package com.pelvalia.render.anim;

import android.location.Location;

import com.pelvalia.data.GeoPOI;
import com.pelvalia.data.POI;

public class TranslateAnimation extends PoiAnimation {

	public void applyProgress(ModelMatrix t, float progress) {
		t.translate(progress * axis.x, progress * axis.y, progress * axis.z);
	}

	@Override
	public boolean isIdentity() {
		return fromValue == 0 && toValue == 1 && axis.x == 0 && axis.y == 0 && axis.z == 0;
	}

	public void initFrom(POI startState, POI endState) {
		// Going from -1 to 0 starts at the old position, one axis length back, and ends at the
		// new.
		fromValue = -1;
		toValue = 0;

		// local transform offset
		float[] t1 = startState.transform != null ? startState.transform.translation : new float[3];
		float[] t2 = endState.transform != null ? endState.transform.translation : new float[3];
		axis.x = t2[0] - t1[0];
		axis.y = t2[1] - t1[1];
		axis.z = t2[2] - t1[2];

		// geo translation
		if (startState.poiType == endState.poiType && startState.poiType == 3) {
			GeoPOI geo1 = (GeoPOI)startState;
			GeoPOI geo2 = (GeoPOI)endState;
			float[] result = new float[2];
			Location.distanceBetween(geo1.northing, geo1.easting, geo2.northing, geo2.easting, result);
			float phi = (float)(result[1] / 180.0 * Math.PI);
			// The bearing in degrees from north splits the distance: 100 m at 90 degrees adds 100
			// to x.
			axis.y += result[0] * ((float)Math.cos(phi));
			axis.x += result[0] * ((float)Math.sin(phi));
			axis.z += endState.absoluteAltitude - startState.absoluteAltitude;
		}
		persist = true;
	}
}
