/*
 * Process-wide singleton that turns raw sensor events into a rotation matrix, azimuth, pitch and
 * roll, and a coarse orientation. onSensorChanged hands a copy of each event to a SensorHandler
 * running on a SensorThread looper. That handler runs SensorFilter and writes the results straight
 * into this object's package-private fields. When the coarse orientation changes, a
 * ListenerNotifier posts a message that tells the listeners. start() must run before events are
 * processed, and stop() unregisters and ends the sensor thread.
 */
package com.pelvalia.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.os.Message;

import com.pelvalia.ui.OrientationListener;
import com.pelvalia.ui.OrientationSource;

import java.util.HashSet;
import java.util.List;

public class OrientationTracker implements android.hardware.SensorEventListener, OrientationSource {
    private static final String TAG = OrientationTracker.class.getSimpleName();
    /**
     * Built on the first getInstance call; later calls ignore their Context and return this same
     * object.
     */
    private static OrientationTracker instance = null;

    private final SensorManager sensorManager;
    private final float[] identityMatrix = new float[16];
    private final ListenerNotifier listenerHandler;
    /**
     * Written by SensorThread from its own thread once its looper is prepared; it stays null until
     * then and after stop().
     */
    SensorHandler sensorHandler = null;
    private SensorThread sensorThread = null;
    
    /**
     * Starts as identity, so readers see identity until the first sensor message is processed.
     */
    public final float[] rotationMatrix = new float[16];
    final float[] remappedMatrix = new float[16];
    final float[] angles = new float[3];
    /**
     * Output buffer that SensorFilter fills in place on every sensor message.
     */
    float[] sensorMatrix = new float[16];
    
    /**
     * Only 0, 1 or 3, as set by updateOrientation.
     */
    int orientation = 0;
    float azimuth;
    float pitch;
    float roll;
    
    public static OrientationTracker getInstance(Context context) {
        if(instance == null) {
            instance = new OrientationTracker(context);
        }
        return instance;
    }

    /**
     * Guarded by its own monitor in add, remove and ListenerNotifier; being a set, adding the same
     * listener twice keeps it once.
     */
    final HashSet listeners = new HashSet();
    boolean hasNewData = false;
    boolean hasGyroscope;

    private OrientationTracker(Context context) {
        // ListenerNotifier uses the no-argument Handler constructor, so it binds to the looper of
        // the thread that first calls getInstance; that thread must already have a looper, such as
        // the main thread, or the constructor throws.
        listenerHandler = new ListenerNotifier(this);
        Matrix.setIdentityM(identityMatrix, 0);
        Matrix.setIdentityM(rotationMatrix, 0);
        sensorManager =  (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Decided once here; SensorHandler uses it to choose gyro fusion or the accelerometer and
        // magnetometer matrix alone.
        hasGyroscope = hasGyroscope();
    }

    private boolean hasGyroscope() {
        List<Sensor> gyroscopes = sensorManager.getSensorList(android.hardware.Sensor.TYPE_GYROSCOPE);
        // A null or empty sensor list both count as no gyroscope.
        return (!(gyroscopes == null || gyroscopes.isEmpty()));
    }

    /**
     * Starts the thread that handles the sensor events and registers for the sensors that
     * SensorHandler reads. A call while started does nothing.
     */
    public void start() {
        if (sensorThread != null) {
            return;
        }
        sensorThread = new SensorThread();
        sensorThread.tracker = this;
        sensorThread.start();
        // Any sensor type without a default sensor on the device is skipped, so registration
        // covers only the sensors that exist.
        int[] types = { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE,
                Sensor.TYPE_LIGHT };
        for (int type : types) {
            Sensor sensor = sensorManager.getDefaultSensor(type);
            if (sensor != null) {
                // Without a Handler argument, callbacks arrive on the main thread's looper and are
                // then forwarded to the sensor thread.
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    /**
     * Unregisters from the sensors and ends the sensor thread's looper.
     */
    public void stop() {
        if (sensorThread == null) {
            return;
        }
        // Unregisters this listener from every sensor at once.
        sensorManager.unregisterListener(this);
        if (sensorHandler != null) {
            // Quitting the looper lets SensorThread's run return and the thread end.
            sensorHandler.getLooper().quit();
            sensorHandler = null;
        }
        // Clearing this lets a later start() create a fresh thread.
        sensorThread = null;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // we don't care about this
    }

    public void onSensorChanged(SensorEvent event) {
        // Events that arrive before SensorThread has created its handler are dropped. A copy of
        // the event travels as msg.obj, since the framework reuses the event once this returns.
        if(sensorHandler != null) {
            Message sensorMsg = sensorHandler.obtainMessage(1, new SensorReading(event));
            sensorHandler.sendMessage(sensorMsg);
        }
    }

    float radiansToDegrees(float rad) {
        return (float) Math.toDegrees(rad);
    }

    public int getOrientation() {
        return orientation;
    }
    
    public void addOrientationListener(OrientationListener listener) {
        synchronized(listeners) {
            listeners.add(listener);
        }
    }
    
    public void removeOrientationListener(OrientationListener listener) {
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }
    
    final void updateOrientation(float p, float r) {
    	// first, discard when the pitch exceeds 45 degrees
    	if(p>45.0f)
    		return;
    	
        // Wraps roll into -180 to 180 degrees; for example 270 becomes -90 and -200 becomes 160.
        float roll = r;
        while(roll>180.0f) {
            roll-=360.0f;
        }
        while(roll<-180.0f) {
            roll+=360.0f;
        }
        
        // orientation is 0, 1 or 3, switched with hysteresis on the roll angle
        int newOrientation = orientation;
        // The entry and exit bands differ. From 0 the roll must reach 75 to 105 degrees for 1, or
        // -105 to -75 for 3. From 1 a roll of 30 stays 1, 10 gives 0 and -90 gives 3. From 3 a
        // roll of 60 gives 1, 0 gives 0 and -30 stays 3.
        switch(orientation) {
            case 0:
                if(roll>75.0f && roll<105.0f) {
                    newOrientation = 1;
                } else if(roll<-75.0f && roll>-105.0f) {
                    newOrientation = 3;
                }
                break;
            case 1:
                if(roll<-45.0f) {
                    if(roll>-135.0f) {
                        newOrientation = 3;
                    }
                } else if(roll<15.0f) {
                    newOrientation = 0;
                }
                break;
            case 3:
                if(roll>45.0f) {
                    newOrientation = 1;
                } else if(roll>-15.0f) {
                    newOrientation = 0;
                }
                break;
        }
        
        // Listeners are told only on a change; the empty message carries no value, since
        // ListenerNotifier reads the field itself.
        if(orientation != newOrientation) {
            orientation = newOrientation;
            listenerHandler.sendEmptyMessage(1);
        }
    }
}
