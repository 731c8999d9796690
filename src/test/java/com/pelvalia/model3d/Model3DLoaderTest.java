/*
 * Checks the model archive reader end to end. Each test packs text files into an in-memory zip and
 * hands the stream to Model3DLoader.load. It then inspects the faces, material groups, bounds and
 * materials that come back, or expects an IOException for an archive the reader must reject.
 */
package com.pelvalia.model3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The model format's rules: polygons, relative indices, material groups, frame sequences, errors. */
@RunWith(RobolectricTestRunner.class)
public class Model3DLoaderTest {

    @Test
    public void readsPolygonsGroupsAndFrameSequences() throws Exception {
        Model3D model = Model3DLoader.load(zip(
                "m/a.obj", "mtllib a.mtl\nv 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 2\nvt 0 0\n"
                        + "f 1 2 3 4 # a quad\nusemtl anim\nf -4/1 -3/1 -2/1\nusemtl plain\nf 1 2 3\n",
                "m/a.mtl", "newmtl anim\nmap_Kd f%d.png\nframe_time 50\nnewmtl plain\nKd 1 0 0\nd 0.5\nillum 0\n",
                "m/f1.png", "one", "m/f2.png", "two"));
        // Four faces: the quad is split into two triangles, and each later face line adds one.
        assertEquals(4, model.faces.length);
        // Indices are kept as written, counted from 1. The quad's second triangle is 1 3 4, so its
        // last index is 4.
        assertEquals(4, model.faces[1].vertexIndices[2]);
        // Negative indices count back from the vertices read so far. With four vertices, -4, -3
        // and -2 resolve to 1, 2 and 3, so the middle one is 2.
        assertEquals(2, model.faces[2].vertexIndices[1]);
        assertEquals(1, model.faces[2].texIndices[0]);
        // Faces read before the first usemtl form no group. Only the two usemtl lines start
        // groups, at faces 2 and 3.
        assertEquals(2, model.edges.length);
        assertEquals(2, model.edges[0].faceOffset);
        assertEquals(3, model.edges[1].faceOffset);
        assertEquals(1, model.edges[1].materialIndex);
        assertEquals(2f, model.boundsMax.z, 0f);

        // A map_Kd pattern with %d plus frame_time becomes a frame sequence over f1.png and
        // f2.png. Frame 1 holds the second file's bytes.
        FrameSequence frames = (FrameSequence) model.materials[0].texture;
        assertEquals(2, frames.getFrameCount());
        assertEquals("two", new String(frames.getFrameData(1), "UTF-8"));
        Material plain = model.materials[1];
        assertNull(plain.texture);
        assertTrue(plain.visible);
        assertEquals(1, plain.blendMode);
    }

    @Test
    public void brokenModelsAreRefused() throws Exception {
        // Each archive fails in its own way: a face names vertices that were never declared, a
        // material library is absent from the archive, or there is no .obj file at all.
        String[][] broken = {
                { "a.obj", "v 0 0 0\nf 1 2 3\n" },
                { "a.obj", "mtllib missing.mtl\n" },
                { "readme.txt", "no model" },
        };
        for (String[] files : broken) {
            try {
                Model3DLoader.load(zip(files));
                fail("accepted " + files[0] + ": " + files[1]);
            } catch (IOException expected) {
            }
        }
    }

    /**
     * Takes alternating entry names and texts. close() must run before the bytes are taken,
     * because it writes the zip's central directory.
     */
    private static ByteArrayInputStream zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
            zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
        }
        zip.close();
        return new ByteArrayInputStream(bytes.toByteArray());
    }
}
