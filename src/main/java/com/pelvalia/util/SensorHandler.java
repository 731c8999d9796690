/*
 * Runs on the SensorThread looper and processes one sensor reading per message. It passes the
 * reading to the matching SensorFilter step and refreshes fusion when an accelerometer or
 * magnetometer reading arrives. It then rebuilds the tracker's matrices and angles and lets
 * updateOrientation switch the coarse orientation. The tracker fields it writes are read from
 * other threads without locking.
 */
package com.pelvalia.util;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;

class SensorHandler extends Handler {
    final OrientationTracker tracker;
    
    SensorHandler(OrientationTracker tracker) {
        super();
        this.tracker = tracker;
    }
    
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        SensorReading event = (SensorReading) msg.obj;

        // Only accelerometer and magnetometer readings set this again, so gyro and light readings
        // skip fuseAccelMag.
        tracker.hasNewData = false;
        switch (event.sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                SensorFilter.filterMagnetometer(event);
                tracker.hasNewData = true;
                break;
            case Sensor.TYPE_ACCELEROMETER:
                SensorFilter.filterAccelerometer(event);
                tracker.hasNewData = true;
                break;
            case Sensor.TYPE_GYROSCOPE:
                // When this flag is set, gyro values are treated as degrees and converted to
                // radians, the unit Android reports gyroscope rates in, before integration.
                if (DeviceQuirks.lgeStar) {
                    event.values[0] = (float) Math.toRadians(event.values[0]);
                    event.values[1] = (float) Math.toRadians(event.values[1]);
                    event.values[2] = (float) Math.toRadians(event.values[2]);

                }
                SensorFilter.integrateGyro(event);
                break;
            case Sensor.TYPE_LIGHT:
                SensorFilter.logLightLevel(event);
                break;
        }

        if(tracker.hasNewData) {
            SensorFilter.fuseAccelMag();
        }

        float[] sensorMatrix;
        // The gyro path runs on every message, so each one consumes and clears whatever gyro
        // increment has built up.
        if (tracker.hasGyroscope) {
            sensorMatrix = SensorFilter.getFusedOrientation(tracker.sensorMatrix);
        } else {
            sensorMatrix = SensorFilter.getOrientationMatrix(tracker.sensorMatrix);
        }

        // Mapping X to X and Y to Y leaves the matrix unchanged, so this copies it into
        // rotationMatrix.
        SensorManager.remapCoordinateSystem(sensorMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Y,
                    tracker.rotationMatrix);

        // Remaps with the device's Z axis taking the Y role, so pitch and roll are measured for a
        // device held upright.
        SensorManager.remapCoordinateSystem(tracker.rotationMatrix, SensorManager.AXIS_X,
                    SensorManager.AXIS_Z, tracker.remappedMatrix);

        // Fills angles with azimuth, pitch and roll in radians, which are converted to degrees
        // below.
        SensorManager.getOrientation(tracker.remappedMatrix, tracker.angles);

        tracker.azimuth = tracker.radiansToDegrees(tracker.angles[0]);
        tracker.pitch = tracker.radiansToDegrees(tracker.angles[1]);
        tracker.roll = tracker.radiansToDegrees(tracker.angles[2]);

        tracker.updateOrientation(tracker.pitch, tracker.roll);
    }
}
