/*
 * Loads model.l3d through Model3DLoader, wraps it in ObjModel, and casts two rays through it, each
 * given by two points from z=5 to z=-5, with a fresh ModelMatrix. A positive result counts as a
 * hit and a negative one as a miss, so the model must cover x=0 on that axis but not x=0.7.
 */
package com.pelvalia.player.vision.core;

import static org.junit.Assert.assertTrue;

import com.pelvalia.model3d.Model3DLoader;
import com.pelvalia.overlay.ObjModel;
import com.pelvalia.render.anim.ModelMatrix;

import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4, J5: a tap's ray picks the server's 3D model where it is drawn and misses it beside it. */
@RunWith(RobolectricTestRunner.class)
public class ModelContentTest {

    @Test
    public void theCubeIsHitThroughItsCentreAndMissedBesideIt() throws Exception {
        // The path is relative, so it resolves against the working directory the tests run in.
        FileInputStream in = new FileInputStream("stubs/data/files/model.l3d");
        ObjModel cube = new ObjModel(Model3DLoader.load(in));
        in.close();
        assertTrue(cube.rayIntersect(new float[] {0, 0, 5}, new float[] {0, 0, -5}, new ModelMatrix()) > 0);
        assertTrue(cube.rayIntersect(new float[] {0.7f, 0, 5}, new float[] {0.7f, 0, -5}, new ModelMatrix()) < 0);
    }
}
