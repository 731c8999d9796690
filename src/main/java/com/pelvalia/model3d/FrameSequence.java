/*
 * A looping animated texture that picks its current picture from the uptime elapsed since start();
 * the base Texture keeps the first picture as its data.
 */
package com.pelvalia.model3d;

import android.os.SystemClock;

/**
 * A texture that shows its pictures one after another, each for the frame time, repeating.
 */
public class FrameSequence extends Texture {
    private final byte[][] frames;
    private final long frameTime;
    private long startTime;

    public FrameSequence(byte[][] frames, long frameTime) {
        super(frames[0]);
        this.frames = frames;
        this.frameTime = frameTime;
    }

    @Override
    public int getType() {
        return TYPE_FRAME_SEQUENCE;
    }

    /** Shows the first frame from now on. */
    public void start() {
        // Until start is called, startTime stays 0, so the frame index counts from boot uptime.
        startTime = SystemClock.uptimeMillis();
    }

    public int getCurrentFrameIndex() {
        // Example: frameTime 100 with 3 frames, 450 ms after start, gives 450 / 100 = 4 and 4 % 3
        // = 1, the second picture.
        return (int) ((SystemClock.uptimeMillis() - startTime) / frameTime % frames.length);
    }

    public int getFrameCount() {
        return frames.length;
    }

    public byte[] getFrameData(int index) {
        return frames[index];
    }
}
