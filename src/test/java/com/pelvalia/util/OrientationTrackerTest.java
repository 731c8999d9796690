/*
 * Drives OrientationTracker through Robolectric's ShadowSensorManager, with one accelerometer and
 * one magnetometer registered in setUp. started gets the singleton tracker, starts it and polls up
 * to five seconds for sensorHandler, which becomes non-null after start. Readings sent to the
 * registered listeners are processed on the sensor handler's looper, and listener callbacks arrive
 * through the main looper, so hold idles the sensor looper first and the main looper second.
 * SdkReset.reset runs first so that getInstance gives each test a fresh tracker.
 */
package com.pelvalia.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;

import com.pelvalia.ui.OrientationListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** J17: accelerometer and magnetometer events turn into the orientation codes 0, 1 and 3. */
@RunWith(RobolectricTestRunner.class)
public class OrientationTrackerTest {
    /**
     * Shared with the non-static RecordingListener, which appends to it from the main looper.
     */
    private final List<Integer> codes = new ArrayList<Integer>();
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    private Sensor magnetometer;

    /** Records the codes the tracker hands on. */
    private class RecordingListener implements OrientationListener {
        public void onOrientationChanged(int orientation) {
            codes.add(orientation);
        }
    }

    @Before
    public void setUp() throws Exception {
        SdkReset.reset();
        Application app = RuntimeEnvironment.getApplication();
        // The shadow of the application's own SensorManager, so the sensors added here and the
        // events sent later reach the tracker's listeners.
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
    }

    /** Starts the tracker and waits for its sensor thread's handler. */
    private static OrientationTracker started() throws InterruptedException {
        OrientationTracker tracker = OrientationTracker.getInstance(RuntimeEnvironment.getApplication());
        tracker.start();
        long end = System.currentTimeMillis() + 5000;
        // Reads the package-visible field directly; after five seconds the loop gives up without
        // failing, and a later getLooper call on a null handler throws.
        while (tracker.sensorHandler == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        return tracker;
    }

    @Test
    public void turningTheDeviceGivesTheListenersTheirCodes() throws Exception {
        OrientationTracker tracker = started();
        tracker.addOrientationListener(new RecordingListener());

        // Gravity along the device's x axis, one way then the other, then back upright.
        hold(tracker, -9.81f, 0f);
        // Gravity of -9.81 on x must yield code 1, +9.81 on x code 3, and 9.81 on y code 0, each
        // recorded once.
        hold(tracker, 9.81f, 0f);
        hold(tracker, 0f, 9.81f);
        assertEquals("[1, 3, 0]", codes.toString());
        // getOrientation keeps the last code handed to listeners.
        assertEquals(0, tracker.getOrientation());

        tracker.stop();
        // After stop, a settled reading that gave 3 before adds no further code.
        hold(tracker, 9.81f, 0f);
        assertEquals(3, codes.size());
    }

    @Test
    public void eventsTheFrameworkFillsAgainAreReadAsTheyWereSent() throws Exception {
        OrientationTracker tracker = started();
        ShadowLooper sensorLooper = shadowOf(tracker.sensorHandler.getLooper());
        // Pausing the sensor looper queues all 80 readings unprocessed until unPause and idle.
        sensorLooper.pause();
        // One event object per sensor, refilled for every reading as the framework does.
        SensorEvent turned = SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {-9.81f, 0f, 0f}).build();
        SensorEvent field = SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(new float[] {0f, 0f, -40f}).build();
        for (int i = 0; i < 40; i++) {
            sensors.sendSensorEventToListeners(turned);
            sensors.sendSensorEventToListeners(field);
        }
        // The accelerometer event object is changed to upright after it was sent but before it is
        // processed; the tracker still reports 1, so it kept the values it was sent rather than
        // rereading the shared array.
        turned.values[0] = 0f;
        turned.values[1] = 9.81f;
        sensorLooper.unPause();
        sensorLooper.idle();
        assertEquals(1, tracker.getOrientation());
        tracker.stop();
    }

    /** Feeds the same reading until the smoothing settles, then delivers the listeners' messages. */
    private void hold(OrientationTracker tracker, float x, float y) {
        // 40 pairs of readings, each with timestamp i from 0 to 39, with the magnetometer held at
        // -40 on z.
        for (int i = 0; i < 40; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {x, y, 0f}).setTimestamp(i).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
                    .setValues(new float[] {0f, 0f, -40f}).setTimestamp(i).build());
        }
        // Checked for null so hold still delivers the main looper's messages when there is no
        // sensor handler.
        if (tracker.sensorHandler != null) {
            shadowOf(tracker.sensorHandler.getLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
