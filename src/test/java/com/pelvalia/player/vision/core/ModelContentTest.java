package com.pelvalia.player.vision.core;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelvalia.data.FTPoi;
import com.pelvalia.data.POI;
import com.pelvalia.overlay.ContentManager;
import com.pelvalia.overlay.ObjModel;
import com.pelvalia.render.anim.ModelMatrix;
import com.pelvalia.sdk.LayarVisionSDK;
import com.pelvalia.stubs.gl.StubGL10;
import com.pelvalia.stubs.server.StubServer;
import com.pelvalia.util.AppEnvironment;

import java.lang.reflect.Field;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** J4: a POI whose object is a 3D model draws the loading placeholder, then the server's model. */
@RunWith(RobolectricTestRunner.class)
public class ModelContentTest {

    @Before
    public void freshEnvironment() throws Exception {
        Field instance = AppEnvironment.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        StubServer.ensureRunning();
    }

    @Test
    public void modelPoiShowsLoadingThenTheCube() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LayarVisionSDK.initialize(context, "key", "secret");
        AppEnvironment.getInstance(context);
        FTPoi poi = new FTPoi();
        poi.id = "cube";
        poi.poiObject = new POI.POIObject();
        poi.poiObject.contentType = "model/vnd.layar.l3d";
        poi.poiObject.url = "http://dev.example/files/model.l3d";
        ContentPOIRenderer renderer = new ContentPOIRenderer(poi, new ContentManager(context));
        GL10 gl = StubGL10.create();

        renderer.draw(gl, 1f, 500f, 0);
        assertNull(renderer.content);
        assertTrue("loading placeholder drawn", renderer.drawn);

        long end = System.currentTimeMillis() + 30000;
        while (renderer.content == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(renderer.content instanceof ObjModel);
        renderer.drawn = false;
        renderer.draw(gl, 1f, 500f, 0);
        assertTrue(renderer.drawn);
        // The unit cube is hit by a ray through its centre and missed by one beside it.
        assertTrue(renderer.content.rayIntersect(new float[] {0, 0, 5}, new float[] {0, 0, -5}, new ModelMatrix()) > 0);
        assertTrue(renderer.content.rayIntersect(new float[] {0.7f, 0, 5}, new float[] {0.7f, 0, -5}, new ModelMatrix()) < 0);
    }
}
