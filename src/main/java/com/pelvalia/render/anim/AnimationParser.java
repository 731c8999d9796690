/*
 * Reads animation definitions from JSON into PoiAnimation objects for one event name at a time.
 * parseList walks the event's array, parseAnimation builds one animation of a known type, and
 * parseVectorOrDefault and parseInterpolator fill the axis and easing. The per-type defaults are
 * the same values that each subclass's isIdentity tests for, so an entry that gives only type and
 * length counts as identity. updatePoi later sets such entries up from the old and new POI.
 */
package com.pelvalia.render.anim;

import android.text.TextUtils;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnimationParser {

	public static PoiAnimation parseAnimation(JSONObject object, String animOn) throws JSONException {
		if (object == null) {
			return null;
		}
		PoiAnimation anim = null;
		// Only rotate, translate and scale are recognized; any other type gives null.
		String type = object.getString("type");

		if (TextUtils.equals(type, "rotate")) {
			anim = new RotateAnimation();
			anim.fromValue = (float) object.optDouble("from", 0);
			anim.toValue = (float) object.optDouble("to", 0);
			// Rotate defaults to 0 to 0 degrees about z.
			anim.axis = parseVectorOrDefault(object, "axis", new Vector3(0, 0, 1));
		}
		else if (TextUtils.equals(type, "translate")) {
			anim = new TranslateAnimation();
			anim.fromValue = (float) object.optDouble("from", 0);
			anim.toValue = (float) object.optDouble("to", 1);
			// Translate defaults to 0 to 1 along a zero axis, so initFrom must supply the offset.
			anim.axis = parseVectorOrDefault(object, "axis", new Vector3(0, 0, 0));
		}
		else if (TextUtils.equals(type, "scale")) {
			anim = new ScaleAnimation();
			anim.fromValue = (float) object.optDouble("from", 1);
			anim.toValue = (float) object.optDouble("to", 1);
			// Scale defaults to 1 to 1 on every axis.
			anim.axis = parseVectorOrDefault(object, "axis", new Vector3(1, 1, 1));
		}
		if (anim == null) {
			return null;
		}
		anim.delay = object.optLong("delay", 0);

		// length is required, in milliseconds like delay; a missing value throws.
		anim.duration = object.getLong("length");
		anim.persist = object.optBoolean("persist", false);
		anim.repeat = object.optBoolean("repeat", false);

		anim.interpolator = parseInterpolator(object);
		return anim;
	}

	public static ArrayList parseList(JSONObject animDefs, String animOn) throws JSONException {
		ArrayList anims = new ArrayList();
		JSONArray defs = animDefs.optJSONArray(animOn);
		// A missing or non-array key gives null, while an empty array gives an empty list.
		if (defs == null) {
			return null;
		}
		for (int i = 0; i < defs.length(); i++) {
			// An array entry that is not an object throws JSONException; one of an unknown type is
			// skipped.
			PoiAnimation anim = parseAnimation(defs.getJSONObject(i), animOn);
			if (anim != null) {
				anims.add(anim);
			}
		}
		return anims;
	}

	public static Vector3 parseVector(JSONObject node) throws JSONException {
		// All three components are required; any missing one throws.
		return new Vector3((float) node.getDouble("x"), (float) node.getDouble("y"), (float) node.getDouble("z"));
	}

	public static Vector3 parseVectorOrDefault(JSONObject parent, String key, Vector3 def) throws JSONException {
		JSONObject node = parent.optJSONObject(key);
		// The default instance itself is returned, not a copy.
		return node == null ? def : parseVector(node);
	}

	public static Interpolator parseInterpolator(JSONObject node) {
		// A missing or unknown name falls back to linear; interpolationParam defaults to 1.
		String name = node.optString("interpolation");
		if ("linear".equals(name)) {
			return new LinearInterpolator();
		} else if ("accelerateDecelerate".equals(name)) {
			return new AccelerateDecelerateInterpolator();
		} else if ("accelerate".equals(name)) {
			float f = (float) node.optDouble("interpolationParam", 1f);
			return new AccelerateInterpolator(f);

		} else if ("decelerate".equals(name)) {
			float f = (float) node.optDouble("interpolationParam", 1f);
			return new DecelerateInterpolator(f);

		} else if ("bounce".equals(name)) {
			return new BounceInterpolator();

		} else if ("cycle".equals(name)) {
			float f = (float) node.optDouble("interpolationParam", 1f);
			return new CycleInterpolator(f);

		} else if ("anticipateOvershoot".equals(name)) {
			float f = (float) node.optDouble("interpolationParam", 1f);
			return new AnticipateOvershootInterpolator(f);

		} else if ("anticipate".equals(name)) {
			float f = (float) node.optDouble("interpolationParam", 1f);
			return new AnticipateInterpolator(f);

		} else if ("overshoot".equals(name)) {
			float f = (float) node.optDouble("interpolationParam", 1f);
			return new OvershootInterpolator(f);

		} else {
			return new LinearInterpolator();
		}
	}
}
