/*
 * Follows a screenshot from the vision screen to the saved file and its preview screen. setUp
 * registers shadow sensors, fetches the sneakers layer and opens the screen on it. screenshot()
 * starts the capture through a share action, then plays the GL thread's part by hand, drawing
 * frames on a StubGL10 until the preview activity starts. Other tests turn the orientation tracker
 * with sensor events, read pixels back through a proxy GL to check row order and colour order, and
 * write GPS positions into copies of a JPEG under two locales.
 */
package com.pelvalia.player.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.pelvalia.ActionHandlingActivity;
import com.pelvalia.ScreenshotActivity;
import com.pelvalia.data.PoiAction;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.player.R;
import com.pelvalia.request.LayerDetailRequest;
import com.pelvalia.request.LayerResponse;
import com.pelvalia.sdk.LayarVisionSDK;
import com.pelvalia.stubs.gl.StubGL10;
import com.pelvalia.stubs.media.MediaProvider;
import com.pelvalia.stubs.server.StubServer;
import com.pelvalia.ui.StatusDialog;
import com.pelvalia.util.ExifGpsWriter;
import com.pelvalia.util.GlMatrixUtils;
import com.pelvalia.util.OrientationTracker;
import com.pelvalia.util.SdkReset;
import com.pelvalia.util.location.LocationService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** J7: a screenshot from the vision screen is saved upright with its GPS position, previewed, and retaken. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {
    Context app;
    Layer20 layer;
    VisionActivity vision;
    /**
     * Shadow of the system sensor manager. It is used to add sensors and to push events to
     * whatever listens.
     */
    ShadowSensorManager sensors;
    Sensor accelerometer;
    Sensor magnetometer;

    @Before
    public void setUp() throws Exception {
        SdkReset.reset();
        StubServer.ensureRunning();
        MediaProvider.install();
        app = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // The sensors are added before the screen is built, so they are present from its start.
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        LayarVisionSDK.initialize(app, "example-key", "example-secret");
        layer = ((LayerResponse) new LayerDetailRequest("sneakers").execute()).getLayer();
        Intent intent = new Intent(app, VisionActivity.class).putExtra(ActionHandlingActivity.EXTRA_LAYER, layer);
        vision = Robolectric.buildActivity(VisionActivity.class, intent).setup().get();
    }

    /** Shows the screenshot bar through a screenshot action, takes the picture and draws frames until its preview starts. */
    Intent screenshot() throws Exception {
        // A screenshot share for the developer service, with no POI. The preview intent later
        // carries developer as its social_type.
        vision.executeAction(layer, null, PoiAction.fromJson(new JSONObject("{\"uri\":"
                + "\"layarshare://share?type=screenshot&service=developer\",\"contentType\":\"application/vnd.layar.internal\"}"), 4));
        assertEquals(View.VISIBLE, vision.findViewById(R.id.screenshot_take_bar).getVisibility());
        vision.findViewById(R.id.screenshot_button_take).performClick();
        // Tapping take shows a status dialog, which must be closed again by the time the preview
        // starts.
        assertTrue(ShadowDialog.getLatestDialog() instanceof StatusDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The GL thread's part: frames are drawn until the captured frame is saved and previewed.
        GL10 gl = StubGL10.create();
        vision.renderer.onSurfaceCreated(gl, null);
        // The 320 by 240 surface size is set before any frame is drawn, and the captured picture
        // takes that size.
        vision.renderer.onSurfaceChanged(gl, 320, 240);
        Intent preview = null;
        // Each round draws one frame, then idles the main looper so work posted from the frame can
        // run. It stops at the first started activity or after 30 s.
        for (long end = System.currentTimeMillis() + 30000; preview == null && System.currentTimeMillis() < end;) {
            vision.renderer.onDrawFrame(gl);
            shadowOf(Looper.getMainLooper()).idle();
            preview = shadowOf(vision).getNextStartedActivity();
        }
        assertEquals(ScreenshotActivity.class.getName(), preview.getComponent().getClassName());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return preview;
    }

    @Test
    public void screenshotIsSavedWithItsPositionPreviewedAndRetakenFromTheBar() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.3731);
        fix.setLongitude(4.8922);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling delivers the simulated fix to the location service. The saved file's GPS tags are
        // later compared with it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(52.3731, LocationService.getCurrentLocation().getLatitude(), 1e-9);

        Intent preview = screenshot();
        assertEquals("developer", preview.getStringExtra("social_type"));
        assertEquals("sneakers", ((Layer20) preview.getParcelableExtra("layer")).getName());
        String path = preview.getStringExtra("path");
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        // A JPEG starts with the bytes 0xFF 0xD8. Joined high byte first, 0xFF << 8 | 0xD8 gives
        // 0xFFD8.
        assertEquals(0xFFD8, ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
        float[] latLong = new float[2];
        assertTrue(new ExifInterface(path).getLatLong(latLong));
        assertEquals(52.3731, latLong[0], 1e-4);
        assertEquals(4.8922, latLong[1], 1e-4);

        ScreenshotActivity screen = Robolectric.buildActivity(ScreenshotActivity.class, preview).setup().get();
        assertNotNull(((ImageView) screen.findViewById(R.id.screenshot_imageview)).getDrawable());
        // The preview intent's data URI names one media store row for the picture.
        assertEquals(1, screen.getContentResolver().query(preview.getData(), null, null, null, null).getCount());
        // Retake must delete both the file and its row, and close the preview with a cancelled
        // result.
        screen.findViewById(R.id.screenshot_button_retake).performClick();
        assertFalse(new File(path).exists());
        assertEquals(0, screen.getContentResolver().query(preview.getData(), null, null, null, null).getCount());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        // Back on the vision screen, the bar is there again for the next picture.
        shadowOf(vision).receiveResult(preview, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(View.VISIBLE, vision.findViewById(R.id.screenshot_take_bar).getVisibility());
    }

    @Test
    public void aScreenshotOfATurnedDeviceIsSavedUpright() throws Exception {
        // Gravity along the device's x axis: turned left, orientation 1.
        OrientationTracker tracker = OrientationTracker.getInstance(app);
        // The tracker may need several readings before it reports the turn. Events are therefore
        // sent every 5 ms, at most 1000 times.
        for (int i = 0; tracker.getOrientation() != 1 && i < 1000; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {-9.81f, 0f, 0f}).setTimestamp(i).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
                    .setValues(new float[] {0f, 0f, -40f}).setTimestamp(i).build());
            Thread.sleep(5);
        }
        assertEquals(1, tracker.getOrientation());

        BufferedImage saved = ImageIO.read(new File(screenshot().getStringExtra("path")));
        // The 320 by 240 surface is saved turned: 240 wide and 320 high.
        assertEquals(240, saved.getWidth());
        assertEquals(320, saved.getHeight());
    }

    /** A GL whose pixels read back as opaque colours numbered by their row, counted from the bottom. */
    static class RowNumberedGL implements InvocationHandler {
        /**
         * Answers every GL call as glReadPixels(x, y, width, height, format, type, pixels).
         * args[1] is y, args[2] is the width and args[6] is the buffer.
         */
        public Object invoke(Object proxy, Method method, Object[] args) {
            IntBuffer pixels = (IntBuffer) args[6];
            for (int i = 0; i < pixels.capacity(); i++) {
                // Pixel i lies in row y + i / width, and that row number goes into the low byte
                // under full alpha. With y 2 and width 1, pixel 2 gets 0xff000004.
                pixels.put(i, 0xff000000 | ((Integer) args[1] + i / (Integer) args[2]));
            }
            return null;
        }
    }

    @Test
    public void aCaptureAboveTheBottomRowTakesItsOwnRows() {
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, new RowNumberedGL());
        // Rows 2 to 4 are read back. The bitmap is flipped so that row 4 is on top, and the low
        // byte moves to red: 0xff000004 becomes 0xff040000.
        Bitmap shot = GlMatrixUtils.captureScreen(0, 2, 1, 3, gl);
        // Top to bottom rows 4, 3 and 2, red and blue swapped.
        assertEquals(0xff040000, shot.getPixel(0, 0));
        assertEquals(0xff020000, shot.getPixel(0, 2));
    }

    @Test
    public void aPositionSouthAndWestIsWrittenWithItsReferences() throws Exception {
        // South and west; whole seconds (52:30:0); seconds with one decimal (52:22:34.5); each also
        // where the decimal separator is a comma.
        double[][] fixes = {{-33.8688, -70.6693}, {52.5, 13.4}, {52.37625, 4.8922}};
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Locale.GERMANY formats decimals with a comma, and the written tags must read back the
        // same under both locales.
        for (Locale locale : new Locale[] {Locale.US, Locale.GERMANY}) {
            Locale.setDefault(locale);
            for (double[] position : fixes) {
                File picture = File.createTempFile("shot", ".jpg");
                // Each position is written into a fresh copy of the same picture, so no tags from
                // an earlier round remain.
                Files.copy(new File("stubs/data/files/sneakers/front.jpg").toPath(), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
                fix.setLatitude(position[0]);
                fix.setLongitude(position[1]);
                ExifGpsWriter.writeLocation(picture.getPath(), fix);
                float[] latLong = new float[2];
                assertTrue(new ExifInterface(picture.getPath()).getLatLong(latLong));
                assertEquals(position[0], latLong[0], 1e-4);
                assertEquals(position[1], latLong[1], 1e-4);
            }
        }
        // The default locale applies to the whole JVM, so it is set back for the code that runs
        // afterwards.
        Locale.setDefault(Locale.US);
        // A picture that can't be read is left as it is.
        ExifGpsWriter.writeLocation(new File("no-such-folder/shot.jpg").getPath(), fix);
    }
}
