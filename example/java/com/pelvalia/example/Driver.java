/*
 * Stands in for the device and the user so the SDK's screens can run under Robolectric. A caller
 * builds one Driver, then calls startHost, follow on the host, scan and awaitLayer on the vision
 * activity, trackAndDraw, and then printDrawn or tapFirstAugmentation. Each step settles the main
 * looper and prints the screen through print. Time passes through settle and tick, which move the
 * looper clock and the real clock together. The vision activity's internals are read by name
 * through field, and the step counter numbers both the printed screens and the PNG files.
 */
package com.pelvalia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.opengl.GLU;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvalia.player.R;
import com.pelvalia.render.PoiRenderer;
import com.pelvalia.stubs.gl.StubGL10;
import com.pelvalia.stubs.server.StubServer;
import com.pelvalia.stubs.shadows.DeviceCamera;
import com.pelvalia.tracking.TargetRenderer;
import com.pelvalia.tracking.TrackingManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

/**
 * Plays Android's and the user's part around the SDK under Robolectric, and no more: starts
 * activities from their intents, feeds the camera a picture, draws GL frames, taps what was drawn
 * and prints what the screen shows after each step.
 */
public class Driver {

    /** The GL surface's size, landscape as the vision screen is. */
    public static final int WIDTH = 800;
    /**
     * These sizes are also the viewport used to project POIs to tap points, so they must match
     * what trackAndDraw passes to onSurfaceChanged.
     */
    public static final int HEIGHT = 480;

    private final PrintStream out;
    /**
     * One stub GL context is shared by every surface callback and draw of this driver.
     */
    private final GL10 gl = StubGL10.create();
    private final File pngFolder;
    /**
     * Counts printed screens. It only grows when out is set, and writePng names its files with it.
     */
    private int step;
    /**
     * Set after the first trackAndDraw, so onSurfaceCreated and onSurfaceChanged run once per
     * Driver rather than once per call.
     */
    private boolean surfaceReady;

    /**
     * @param out where the screens are printed, or null for silence
     * @param pngFolder where a PNG of each printed screen goes, or null for none
     */
    public Driver(PrintStream out, File pngFolder) {
        this.out = out;
        this.pngFolder = pngFolder;
        // The stub server is started before startHost builds the first activity.
        StubServer.ensureRunning();
    }

    /** Starts the host app's activity, which initializes the SDK and starts its vision screen. */
    public Activity startHost() {
        // setup() takes the activity through create, start and resume, so HostActivity's onCreate
        // has already asked for the vision screen when this returns.
        Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        print("host app started", host);
        return host;
    }

    /** Builds the activity that the next intent started by {@code from} names, or null. */
    public Activity follow(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call to
        // follow consumes one start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // An intent with no component names no class to build. It is printed with its extras, and
        // null is returned.
        if (intent == null || intent.getComponent() == null) {
            if (intent != null) {
                say("intent to another app: " + intent + " " + describeExtras(intent));
            }
            return null;
        }
        // A component class that isn't an Activity fails here with ClassCastException from
        // asSubclass.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        say("started " + type.getSimpleName() + " data=" + intent.getData() + " " + describeExtras(intent));
        Activity started = Robolectric.buildActivity(type, intent).setup().get();
        // The 300 ms lets work that the new activity posted while starting run before the screen
        // is printed.
        settle(300);
        print(type.getSimpleName() + " shown", started);
        return started;
    }

    /** Taps the scan button, ends the autofocus and hands the camera one frame of the picture. */
    public void scan(Activity vision, File picture) throws IOException {
        // The steps follow a device's order: the tap, then the end of autofocus (reported as a
        // success), then a frame arrives.
        vision.findViewById(R.id.scan_button).performClick();
        print("scan tapped", vision);
        DeviceCamera.finishAutoFocus(true);
        DeviceCamera.feedFrame(DeviceCamera.frameOf(picture));
        // Waits until the vision activity's requestTask field is null, for up to 20000 ms of
        // ticks. A timeout is not an error, and the screen is printed either way.
        settleUntil(vision, "requestTask", null, 20000);
        settle(500);
        print("scan answered", vision);
    }

    /** Waits for the current layer's POIs to arrive. */
    public void awaitLayer(Activity vision) {
        // layerLoaded is compared with equals, so only Boolean.TRUE ends the wait early. After
        // 20000 ms the driver goes on regardless.
        settleUntil(vision, "layerLoaded", Boolean.TRUE, 20000);
        settle(1000);
        print("layer loaded", vision);
    }

    /**
     * Feeds frames of the picture and draws a GL frame after each, for about the given time.
     * With a null picture the camera sees a plain grey wall.
     */
    public void trackAndDraw(Activity vision, File picture, long millis) throws IOException {
        // The renderer is read from the activity's private field, and its GL callbacks are called
        // here directly on this thread.
        TargetRenderer renderer = (TargetRenderer) field(vision, "renderer");
        if (!surfaceReady) {
            renderer.onSurfaceCreated(gl, null);
            renderer.onSurfaceChanged(gl, WIDTH, HEIGHT);
            surfaceReady = true;
        }
        // A blank frame is sized for 640x480 NV21: 640*480 luma bytes plus half as many chroma
        // bytes, 460800 in all.
        byte[] frame = picture == null ? new byte[640 * 480 * 3 / 2] : DeviceCamera.frameOf(picture);
        // Each pass counts 50 ms but settles only 20 ms, so 1500 ms gives 30 frames and about 600
        // ms of settling.
        for (long passed = 0; passed < millis; passed += 50) {
            DeviceCamera.feedFrame(frame);
            renderer.onDrawFrame(gl);
            settle(20);
        }
    }

    /** The POI renderers drawn for the tracked target, or an empty list. */
    @SuppressWarnings("unchecked")
    public List<PoiRenderer> drawnPois(Activity vision) {
        // The layer renderer hangs off the target renderer. Either a null layer renderer or no
        // tracked target gives an empty list.
        Object layerRenderer = field(field(vision, "renderer"), "layerRenderer");
        String target = trackedTarget();
        if (layerRenderer == null || target == null) {
            return java.util.Collections.emptyList();
        }
        return ((com.pelvalia.render2.BaseLayerRenderer) layerRenderer).loadPois(target);
    }

    /** The id of the target the tracker reports now, or null. */
    public String trackedTarget() {
        TrackingManager tracker = TrackingManager.getInstance();
        // Detections are asked for at the tracker's delayed timestamp, and only the first id is
        // used when several are found.
        String[] found = tracker.getDetectionResults(tracker.computeDelayedTimestamp(tracker.getTimestamp()));
        return found.length > 0 ? found[0] : null;
    }

    /** Prints what was drawn for the tracked target. */
    public void printDrawn(Activity vision) {
        say("tracked target: " + trackedTarget());
        for (PoiRenderer poi : drawnPois(vision)) {
            say("  drawn: " + poi.getClass().getSimpleName() + " poi=" + poi.poi.id
                    + (poi.poi.poiObject != null ? " object=" + poi.poi.poiObject.url : ""));
        }
        print("augmented view", vision);
    }

    /**
     * Taps the screen where the first drawn POI of the tracked target is, as a finger would.
     *
     * @return the POI tapped, or null when nothing is drawn
     */
    public PoiRenderer tapFirstAugmentation(Activity vision) {
        TargetRenderer renderer = (TargetRenderer) field(vision, "renderer");
        String target = trackedTarget();
        for (PoiRenderer poi : drawnPois(vision)) {
            // Only POIs with actions are candidates, and the loop returns after tapping the first
            // one.
            if (poi.poi.actions == null || poi.poi.actions.length == 0) {
                continue;
            }
            // The POI's model translation is projected with the target's model-view and the
            // renderer's projection into the same 800x480 viewport the surface was given.
            float[] at = poi.getModelMatrix().getTranslation();
            float[] screen = new float[3];
            int[] viewport = {0, 0, WIDTH, HEIGHT};
            GLU.gluProject(at[0], at[1], at[2], renderer.getModelViewMatrix(target), 0,
                    renderer.getProjectionMatrix(), 0, viewport, 0, screen, 0);
            float x = screen[0];
            // gluProject gives window y upward from the bottom, while touch y grows downward, so y
            // is flipped: a projected y of 100 becomes 380.
            float y = HEIGHT - screen[1];
            say("tap on " + poi.poi.id + " at (" + (int) x + ", " + (int) y + ")");
            View surface = vision.findViewById(R.id.glsurfaceview);
            long now = SystemClock.uptimeMillis();
            // Down and up carry the same position, with the up 50 ms later in event time and no
            // move between them.
            surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            settle(1500);
            print("after the tap", vision);
            return poi;
        }
        return null;
    }

    /**
     * Lets the given time pass, as it does on a device: the main looper's clock moves on and runs
     * what falls due, while background tasks work in real time.
     */
    public static void settle(long millis) {
        // Each pass is one 10 ms tick, so settle(300) runs 30 ticks: 300 ms of looper time and
        // about 300 ms of real sleep.
        for (long passed = 0; passed < millis; passed += 10) {
            tick();
        }
    }

    /** Settles until the named field of the object (or its base classes) holds the value. */
    public static boolean settleUntil(Object owner, String name, Object value, long millis) {
        // The field is checked before each tick, so a field that already holds the value returns
        // true without any time passing. Null matches only null; other values use equals.
        for (long passed = 0; passed < millis; passed += 10) {
            Object now = field(owner, name);
            if (value == null ? now == null : value.equals(now)) {
                return true;
            }
            tick();
        }
        return false;
    }

    private static void tick() {
        // The looper clock moves first and its due messages run. Then the thread sleeps, so
        // background threads keep pace with the advanced clock.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        sleep(10);
    }

    /** The value of a field of the object or of its base classes, as Android's tools read it. */
    public static Object field(Object owner, String name) {
        // The walk starts at the runtime class, so a field declared in a subclass hides a
        // base-class field of the same name.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(name);
                // setAccessible lets private fields be read.
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the base class
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // print relies on this exception to recognise activities without a uiState field.
        throw new IllegalArgumentException("no field " + name + " in " + owner.getClass());
    }

    /** Prints the step's title and what the screen shows: state, visible views and texts, dialog, toast. */
    public void print(String title, Activity activity) {
        // With no output nothing is counted and no PNG is written.
        if (out == null) {
            return;
        }
        step++;
        out.println("== " + step + ". " + title + " [" + activity.getClass().getSimpleName() + "]");
        try {
            out.println("   state: " + field(activity, "uiState"));
        } catch (IllegalArgumentException e) {
            // not the vision screen
        }
        StringBuilder views = new StringBuilder();
        // Only shown views are listed, starting from the window's decor view.
        describe(activity.getWindow().getDecorView(), views);
        out.print(views);
        // Only the latest dialog is looked at, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            StringBuilder texts = new StringBuilder();
            describe(dialog.getWindow().getDecorView(), texts);
            out.print("   dialog:\n" + texts);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        // The PNG takes the step number just printed, so the file and the printed heading match.
        writePng(activity);
    }

    private void say(String line) {
        if (out != null) {
            out.println("   " + line);
        }
    }

    private static void describe(View view, StringBuilder into) {
        // isShown is false for any view under a hidden parent, so returning here skips the whole
        // hidden subtree.
        if (!view.isShown()) {
            return;
        }
        // Views with ids above 0x7f000000 are printed by their resource entry name and class.
        // Other views print only non-empty text, without a name.
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            String name = view.getResources().getResourceEntryName(view.getId());
            into.append("   - ").append(name).append(" (").append(view.getClass().getSimpleName()).append(")");
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                into.append(": \"").append(((TextView) view).getText()).append('"');
            }
            into.append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            into.append("   - text: \"").append(((TextView) view).getText()).append("\"\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), into);
            }
        }
    }

    private static String describeExtras(Intent intent) {
        if (intent.getExtras() == null) {
            return "";
        }
        StringBuilder extras = new StringBuilder("extras:");
        // The keys are sorted so extras print in a stable order, such as "extras: a=1 b=2".
        for (String key : new java.util.TreeSet<String>(intent.getExtras().keySet())) {
            extras.append(' ').append(key).append('=').append(intent.getExtras().get(key));
        }
        return extras.toString();
    }

    private void writePng(Activity activity) {
        if (pngFolder == null) {
            return;
        }
        View root = activity.getWindow().getDecorView();
        // A decor view that hasn't been laid out has zero size, and no bitmap can be made of that,
        // so no PNG is written.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        pngFolder.mkdirs();
        // Names run by step and activity: step 1 in HostActivity writes 01-HostActivity.png.
        File file = new File(pngFolder, String.format("%02d-%s.png", step, activity.getClass().getSimpleName()));
        try {
            FileOutputStream stream = new FileOutputStream(file);
            // PNG is lossless, so the quality of 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        } catch (IOException e) {
            // A failed write is reported on the output, and the run goes on.
            say("no PNG: " + e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
