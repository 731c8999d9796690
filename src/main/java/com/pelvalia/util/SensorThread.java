/*
 * Runs a looper on its own thread, creates the SensorHandler on it, and publishes that handler to
 * the tracker; tracker must be set before start().
 */
package com.pelvalia.util;

import android.os.Looper;

class SensorThread extends Thread {
    OrientationTracker tracker;
    
    @Override
    public void run() {
        Looper.prepare();
        tracker.sensorHandler = new SensorHandler(tracker);
        Looper.loop();
    }
}
