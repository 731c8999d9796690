/*
 * Lets a listener keep a reading after onSensorChanged returns, for work done later.
 */
package com.pelvalia.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

/**
 * A copy of a sensor event's sensor, values and timestamp, since the framework reuses the event
 * object once onSensorChanged returns.
 */
class SensorReading {
    final Sensor sensor;
    final float[] values;
    final long timestamp;

    SensorReading(SensorEvent event) {
        sensor = event.sensor;
        // Only the array is cloned; sensor refers to the same Sensor object, and timestamp is a
        // primitive copy.
        values = event.values.clone();
        timestamp = event.timestamp;
    }
}
