package com.pelvalia.util;

public class ElapsedTimer extends ValueHolder {
	private long startTime = System.currentTimeMillis();
	public long elapsed;

	public void measure() {
		// Wall-clock milliseconds since the timer was made, so a change to the system clock while
		// timing shifts the result.
		elapsed = System.currentTimeMillis() - startTime;
	}

	@Override
	public String toString() {
		// Prints the inherited value followed by the last measured duration.
		return value + ": " + elapsed + " ms";
	}
}
