/*
 * Checks that QrCodeManager draws each tracked code id into a bitmap whose pixels depend on the
 * kind of content, and for web content only on the host, and that a tap on a drawn web code starts
 * WebActivity with the address. drawn calls renderCode and then reads the bitmap back by
 * reflection from the manager's private renderedViews map, keyed by the id. That map must already
 * hold the id before tap is called for it. The activity, manager and GL object are instance
 * fields, so every render within one test goes through the same manager.
 */
package com.pelvalia.player.vision.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.pelvalia.WebActivity;
import com.pelvalia.overlay.ContentManager;
import com.pelvalia.overlay.ImageRenderable;
import com.pelvalia.stubs.gl.StubGL10;
import com.pelvalia.tracking.TrackingManager;

import java.lang.reflect.Field;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/** J6: a tracked QR code is drawn with the template of its kind, and a tap on a web one opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrTemplateTest {

    /**
     * A column-major 4x4 identity, passed to handleTouch as both matrices so the test applies no
     * camera or model transform of its own.
     */
    private static final float[] IDENTITY = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
    private static final int[] VIEWPORT = { 0, 0, 100, 100 };

    /**
     * A real Robolectric activity lets the activity it starts be recorded and read back through
     * its shadow in the tap test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final QrCodeManager manager = new QrCodeManager(activity, TrackingManager.getInstance(),
            new ContentManager(activity));
    /**
     * Only handed to renderCode; the test checks the result through the bitmap the manager keeps,
     * never through GL calls.
     */
    private final GL10 gl = StubGL10.create();

    @Test
    public void webAndTextCodesDrawTheirTemplates() throws Exception {
        // The web template shows the host only, and an address without a scheme is a web address.
        int[] web = drawn("http://www.example.org/page");
        // A different path on the same host gives identical pixels, a bare host without a scheme
        // draws the same web template, and another subdomain changes the picture.
        assertArrayEquals(web, drawn("http://www.example.org/other"));
        assertArrayEquals(web, drawn("www.example.org"));
        assertFalse(same(web, drawn("http://news.example.org/page")));

        int[] text = drawn("just some text");
        // Text differs from the web template, and the text content itself changes the pixels.
        assertFalse(same(web, text));
        assertFalse(same(text, drawn("other text")));
    }

    @Test
    public void tapOnWebCodeOpensTheWebScreen() throws Exception {
        // The code is drawn first so that the manager holds a view for the id before the tap is
        // handled.
        drawn("http://www.example.org/page");
        assertTrue(tap("qr:http://www.example.org/page"));
        // getNextStartedActivity takes the recorded intent off the queue, so the later null check
        // shows that the text tap started nothing new.
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://www.example.org/page", started.getStringExtra("UrlToOpen"));

        drawn("just some text");
        // A false return means handleTouch did not take the tap for a text code.
        assertFalse(tap("qr:just some text"));
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }

    /** Draws the code as the tracker reports it and gives the pixels of its template. */
    private int[] drawn(String content) throws Exception {
        // The manager is called with the decoded content behind a "qr:" prefix, and the same
        // string is the key looked up in renderedViews.
        String id = "qr:" + content;
        manager.renderCode(gl, id);
        Field views = QrCodeManager.class.getDeclaredField("renderedViews");
        views.setAccessible(true);
        Field bitmap = ImageRenderable.class.getDeclaredField("bitmap");
        bitmap.setAccessible(true);
        // The map is read as a raw Map, and its value is taken to be an ImageRenderable whose
        // private bitmap field is read; if nothing was stored under the id, the read fails with an
        // exception.
        Bitmap picture = (Bitmap) bitmap.get(((Map) views.get(manager)).get(id));
        // getPixels copies every ARGB pixel row by row, with a stride equal to the width, so two
        // arrays compare equal only when the sizes and all pixels match.
        int[] pixels = new int[picture.getWidth() * picture.getHeight()];
        picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        return pixels;
    }

    /** Presses and releases the middle of the screen, where the code lies. */
    private boolean tap(String id) {
        long now = SystemClock.uptimeMillis();
        // The DOWN result is ignored and only the UP call's return value is reported, both at the
        // same time and at point (50, 50).
        manager.handleTouch(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0), id, IDENTITY, IDENTITY, VIEWPORT);
        return manager.handleTouch(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 50, 0), id, IDENTITY, IDENTITY, VIEWPORT);
    }

    /**
     * Arrays.equals is used instead of assertArrayEquals so a test can assert that two renders
     * differ.
     */
    private static boolean same(int[] a, int[] b) {
        return java.util.Arrays.equals(a, b);
    }
}
