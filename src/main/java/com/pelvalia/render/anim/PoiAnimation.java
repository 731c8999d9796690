/*
 * Base for time-driven transforms, each mapping elapsed milliseconds to a value between fromValue
 * and toValue. start sets the clock, apply reads it and passes the value to a subclass's
 * applyProgress. A non-repeating animation stops itself when its time runs out. A persisting one
 * keeps applying its end value afterwards.
 */
package com.pelvalia.render.anim;

import android.view.animation.Interpolator;

import com.pelvalia.data.POI;

public abstract class PoiAnimation implements Cloneable {

	protected boolean running;

	protected long startTime;

	/**
	 * In Milliseconds
	 */
	protected long delay;

	protected long duration;

	protected boolean persist;

	protected float fromValue;

	protected float toValue;

	protected boolean repeat;

	protected Interpolator interpolator;

	protected Vector3 axis = new Vector3(0, 0, 1);

	public void start() {
		// The delay pushes the start into the future; negative elapsed time then yields fromValue.
		startTime = System.currentTimeMillis() + delay;
		running = true;
	}

	public void stop() {
		running = false;
		startTime = 0;
	}

	public boolean isIdentity() {
		return true;
	}

	public boolean isRunning() {
		return running;
	}

	long normalizeTime(long time) {
		if (time < 0)  {
			return 0;
		}
		if (repeat) {
			// Repeat wraps: with duration 1000, time 2500 maps to 500.
			return time % duration;

		} else {
			if (time >= duration) {
				running = false;
			}
			if (time < duration) {
				return time;
			}
			else {
				// With duration 1000 and time 1500, persist returns 1000, giving toValue;
				// otherwise 0, giving fromValue.
				return persist ? duration : 0;
			}
		}
	}

	float interpolate(long time) {
		float n = normalizeTime(time);
		return fromValue + (toValue - fromValue) * interpolator.getInterpolation(n / (float) duration);
	}

	public final void apply(ModelMatrix t) {
		if (!running && !persist) {
			return;
		}
		applyProgress(t, interpolate(isRunning() ? System.currentTimeMillis() - startTime : 
			(persist ? duration : 0)));
	}

	public abstract void applyProgress(ModelMatrix t, float progress);

	public void initFrom(POI startState, POI endState) {
	}

	public PoiAnimation copy() {
		try {
			PoiAnimation copy = (PoiAnimation) super.clone();
			// clone shares fields; a fresh axis keeps initFrom on a copy from changing the source.
			copy.axis = new Vector3(axis.x, axis.y, axis.z);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError();
		}
	}

	@Override
	public Object clone() {
		return copy();
	}
}
