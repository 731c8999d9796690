/*
 * Unpacks the whole archive into memory by entry name, picks an OBJ entry and parses it statement
 * by statement into lists that become the arrays of a Model3D. Statements are handled in file
 * order, so a face corner can only refer to vertices, texture coordinates and normals read before
 * it. An mtllib must also come before any usemtl that names its materials; otherwise an empty
 * material is made for that name. Material files are parsed on the spot into the shared materials
 * list, and their textures come from the same in-memory map. Every format error surfaces as an
 * IOException.
 */
package com.pelvalia.model3d;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads a model file (.l3d): one ZIP archive holding a Wavefront OBJ file, the MTL files it names
 * and their texture pictures.
 * <p>
 * The OBJ statements read are v, vt, vn, f (polygons are split into triangle fans; negative
 * indices count back from the end), mtllib and usemtl. The MTL statements read are newmtl, Ka, Kd,
 * Ks, Ns, d, Tr, illum (0 draws the material unlit) and map_Kd, whose last word names a picture in
 * the archive. A map_Kd name holding "%d" names a frame sequence: "%d" stands for 1, 2, 3 and on
 * while such a picture exists, and the material's frame_time statement gives the milliseconds each
 * frame shows (100 if absent). Other statements are skipped. Names are looked up beside the file
 * that names them, then from the archive's root.
 */
public class Model3DLoader {

    private static final long DEFAULT_FRAME_TIME = 100;

    private Model3DLoader() {
    }

    /**
     * Reads the stream through a ZipInputStream but never closes it, leaving that to the caller.
     */
    public static Model3D load(InputStream in) throws IOException {
        Map<String, byte[]> files = unzip(in);
        String objName = null;
        // Takes the first .obj name in the HashMap's iteration order, which is not fixed, so with
        // several OBJ entries any one of them may be picked.
        for (String name : files.keySet()) {
            // Locale.ENGLISH keeps the case folding independent of the device language.
            if (name.toLowerCase(Locale.ENGLISH).endsWith(".obj")) {
                objName = name;
                break;
            }
        }
        if (objName == null) {
            throw new IOException("No OBJ file in the model");
        }

        List<Point3> vertices = new ArrayList<Point3>();
        List<Vector2> texCoords = new ArrayList<Vector2>();
        List<Point3> normals = new ArrayList<Point3>();
        List<Face> faces = new ArrayList<Face>();
        List<Material> materials = new ArrayList<Material>();
        List<IndexPair> groups = new ArrayList<IndexPair>();

        for (String[] words : readLines(files.get(objName))) {
            String key = words[0];
            if ("v".equals(key)) {
                // A fourth number such as w is ignored; fewer than three numbers throw inside
                // number.
                vertices.add(new Point3(number(words, 1), number(words, 2), number(words, 3)));
            } else if ("vt".equals(key)) {
                // A vt with a single number gets v = 0; a third number is dropped.
                texCoords.add(new Vector2(number(words, 1), words.length > 2 ? number(words, 2) : 0f));
            } else if ("vn".equals(key)) {
                normals.add(new Point3(number(words, 1), number(words, 2), number(words, 3)));
            } else if ("f".equals(key)) {
                // words holds the key plus one word per corner, so fewer than 4 words means fewer
                // than three corners.
                if (words.length < 4) {
                    throw new IOException("Face with fewer than 3 corners");
                }
                int[][] corners = new int[words.length - 1][];
                for (int i = 1; i < words.length; i++) {
                    // The counts are those reached at this line, so negative indices count back
                    // from what has been read so far.
                    corners[i - 1] = corner(words[i], vertices.size(), texCoords.size(), normals.size());
                }
                // Fan split: corners (0, i, i+1). A quad with corners 0 to 3 gives (0,1,2) and
                // (0,2,3); n corners always give n - 2 triangles.
                for (int i = 1; i + 1 < corners.length; i++) {
                    faces.add(face(corners[0], corners[i], corners[i + 1]));
                }
            } else if ("mtllib".equals(key)) {
                for (int i = 1; i < words.length; i++) {
                    byte[] mtl = find(files, objName, words[i]);
                    if (mtl == null) {
                        throw new IOException("Missing material file " + words[i]);
                    }
                    // The resolved path of the MTL file is passed so that its textures are looked
                    // up beside the MTL file itself.
                    readMaterials(mtl, resolve(files, objName, words[i]), files, materials);
                }
            } else if ("usemtl".equals(key) && words.length > 1) {
                // faces.size() is the index of the next face, so the run starts with the first
                // face after this line; a usemtl without a name is skipped.
                groups.add(new IndexPair(faces.size(), materialIndex(materials, words[1])));
            }
        }

        Model3D model = new Model3D();
        model.vertices = vertices.toArray(new Point3[vertices.size()]);
        model.texCoords = texCoords.toArray(new Vector2[texCoords.size()]);
        model.normals = normals.toArray(new Point3[normals.size()]);
        model.faces = faces.toArray(new Face[faces.size()]);
        model.materials = materials.toArray(new Material[materials.size()]);
        // Null rather than an empty array when the file has no usemtl.
        model.edges = groups.isEmpty() ? null : groups.toArray(new IndexPair[groups.size()]);
        // With no vertices both bounds stay at (0, 0, 0); otherwise vertex 0 seeds every
        // coordinate through the i == 0 tests.
        model.boundsMin = new Point3();
        model.boundsMax = new Point3();
        for (int i = 0; i < model.vertices.length; i++) {
            Point3 v = model.vertices[i];
            if (i == 0 || v.x < model.boundsMin.x) model.boundsMin.x = v.x;
            if (i == 0 || v.y < model.boundsMin.y) model.boundsMin.y = v.y;
            if (i == 0 || v.z < model.boundsMin.z) model.boundsMin.z = v.z;
            if (i == 0 || v.x > model.boundsMax.x) model.boundsMax.x = v.x;
            if (i == 0 || v.y > model.boundsMax.y) model.boundsMax.y = v.y;
            if (i == 0 || v.z > model.boundsMax.z) model.boundsMax.z = v.z;
        }
        return model;
    }

    /**
     * Materials are appended in file order. Each one is completed by finish when the next newmtl
     * starts and at the end of the file, because visible and the frame sequence depend on
     * statements that may come in any order within the material.
     */
    private static void readMaterials(byte[] mtl, String mtlName, Map<String, byte[]> files,
            List<Material> materials) throws IOException {
        Material material = null;
        String frames = null;
        long frameTime = DEFAULT_FRAME_TIME;
        for (String[] words : readLines(mtl)) {
            String key = words[0];
            if ("newmtl".equals(key)) {
                finish(material, frames, frameTime, mtlName, files);
                material = new Material(words.length > 1 ? words[1] : "");
                materials.add(material);
                frames = null;
                // Reset for each newmtl, so a frame_time applies only to its own material.
                frameTime = DEFAULT_FRAME_TIME;
            } else if (material == null) {
                continue;
            } else if ("Ka".equals(key)) {
                material.ambient = colour(words);
            } else if ("Kd".equals(key)) {
                material.diffuse = colour(words);
            } else if ("Ks".equals(key)) {
                material.specular = colour(words);
            } else if ("Ns".equals(key)) {
                material.shininess = number(words, 1);
            } else if ("d".equals(key)) {
                // d and Tr both write alpha, so the later line wins; for example Tr 0.25 gives
                // alpha 0.75.
                material.alpha = number(words, 1);
            } else if ("Tr".equals(key)) {
                material.alpha = 1f - number(words, 1);
            } else if ("illum".equals(key)) {
                // illum 0 gives blendMode 1; any other value, such as 2, gives 0, so a later illum
                // line overrides an earlier one.
                material.blendMode = number(words, 1) == 0 ? 1 : 0;
            } else if ("frame_time".equals(key)) {
                // The cast truncates fractions, so 33.7 becomes 33; the value is only checked in
                // finish, and only when a frame pattern is set.
                frameTime = (long) number(words, 1);
            } else if ("map_Kd".equals(key) && words.length > 1) {
                // Taking the last word skips any options written before the picture name.
                String picture = words[words.length - 1];
                if (picture.contains("%d")) {
                    // Only the pattern is kept here; the frames are gathered in finish, so a
                    // frame_time written after map_Kd still counts, and a pattern wins over a
                    // plain map_Kd in the same material.
                    frames = picture;
                } else {
                    byte[] data = find(files, mtlName, picture);
                    if (data == null) {
                        throw new IOException("Missing texture " + picture);
                    }
                    material.texture = new Texture(data);
                }
            }
        }
        finish(material, frames, frameTime, mtlName, files);
    }

    /** Gathers the frames of the material's sequence and sets whether it is blended. */
    private static void finish(Material material, String frames, long frameTime, String mtlName,
            Map<String, byte[]> files) throws IOException {
        // Called once before the first newmtl, when there is no material yet.
        if (material == null) {
            return;
        }
        if (frames != null) {
            List<byte[]> pictures = new ArrayList<byte[]>();
            byte[] data;
            // Tries 1, 2, 3 and on, stopping at the first number with no picture; replace swaps
            // every "%d". With fire1.png to fire3.png present, "fire%d.png" gives 3 frames, but if
            // fire2.png is missing it gives only 1.
            while ((data = find(files, mtlName, frames.replace("%d", String.valueOf(pictures.size() + 1)))) != null) {
                pictures.add(data);
            }
            // A frame time of 0 would divide by zero in FrameSequence.getCurrentFrameIndex, and a
            // sequence needs at least a first picture.
            if (pictures.isEmpty() || frameTime <= 0) {
                throw new IOException("Bad frame sequence " + frames);
            }
            material.texture = new FrameSequence(pictures.toArray(new byte[pictures.size()][]), frameTime);
        }
        // Set last so it sees a texture from either path; an opaque material without a texture
        // gets false.
        material.visible = material.alpha < 1f || material.texture != null;
    }

    /**
     * A linear search by name in which the first match wins. An unknown name appends a default
     * material so the returned index is always valid.
     */
    private static int materialIndex(List<Material> materials, String name) {
        for (int i = 0; i < materials.size(); i++) {
            if (name.equals(materials.get(i).name)) {
                return i;
            }
        }
        materials.add(new Material(name));
        return materials.size() - 1;
    }

    /** Reads "v", "v/t", "v//n" or "v/t/n" into absolute 1-based indices, 0 for none. */
    private static int[] corner(String word, int vertexCount, int texCount, int normalCount) throws IOException {
        // The limit -1 keeps empty parts, so "5//2" splits into "5", "" and "2", and the empty
        // slot stays 0.
        String[] parts = word.split("/", -1);
        int[] result = new int[3];
        int[] counts = { vertexCount, texCount, normalCount };
        // Parts beyond the third are ignored.
        for (int i = 0; i < 3 && i < parts.length; i++) {
            if (parts[i].length() == 0) {
                continue;
            }
            int index;
            try {
                index = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                throw new IOException("Bad face index " + word);
            }
            if (index < 0) {
                // A relative index: -1 with 10 vertices read gives 10 + 1 - 1 = 10, the latest
                // one.
                index = counts[i] + 1 + index;
            }
            // Rejects index 0 and indices past what has been read so far.
            if (index < 1 || index > counts[i]) {
                throw new IOException("Face index out of range " + word);
            }
            result[i] = index;
        }
        // Texture and normal indices may be 0, but every corner needs a vertex.
        if (result[0] == 0) {
            throw new IOException("Face corner without a vertex " + word);
        }
        return result;
    }

    private static Face face(int[] a, int[] b, int[] c) {
        Face face = new Face();
        int[][] corners = { a, b, c };
        for (int i = 0; i < 3; i++) {
            // Slots 0, 1 and 2 of each corner array are the vertex, texture and normal indices, in
            // the order corner produces them.
            face.vertexIndices[i] = corners[i][0];
            face.texIndices[i] = corners[i][1];
            face.normalIndices[i] = corners[i][2];
        }
        return face;
    }

    private static Vector3 colour(String[] words) throws IOException {
        // Needs three numbers, so a single-value line such as "Kd 0.5" throws.
        return new Vector3(number(words, 1), number(words, 2), number(words, 3));
    }

    private static float number(String[] words, int index) throws IOException {
        // The error names the statement key, which words[0] always holds.
        if (index >= words.length) {
            throw new IOException("Missing number in " + words[0]);
        }
        try {
            return Float.parseFloat(words[index]);
        } catch (NumberFormatException e) {
            throw new IOException("Bad number " + words[index]);
        }
    }

    /** The lines of a text file split into words, without empty lines and comments. */
    private static List<String[]> readLines(byte[] text) throws IOException {
        List<String[]> lines = new ArrayList<String[]>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(text), "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            int comment = line.indexOf('#');
            if (comment >= 0) {
                line = line.substring(0, comment);
            }
            line = line.trim();
            if (line.length() > 0) {
                lines.add(line.split("\\s+"));
            }
        }
        return lines;
    }

    private static String resolve(Map<String, byte[]> files, String from, String name) {
        // Keeps the directory part of from, up to and including its last '/', and turns
        // backslashes into slashes. From "models/car.obj", "tex\a.png" becomes "models/tex/a.png";
        // for a root-level from, lastIndexOf gives -1 and the prefix is empty.
        String beside = from.substring(0, from.lastIndexOf('/') + 1) + name.replace('\\', '/');
        // Falls back to the name from the archive's root when nothing exists beside from, whether
        // or not that root entry exists.
        return files.containsKey(beside) ? beside : name.replace('\\', '/');
    }

    private static byte[] find(Map<String, byte[]> files, String from, String name) {
        // Null when neither the path beside from nor the root path is an entry.
        return files.get(resolve(files, from, name));
    }

    /**
     * Reads every file entry fully into memory and skips directory entries; if two entries share a
     * name, the later one wins.
     */
    private static Map<String, byte[]> unzip(InputStream in) throws IOException {
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        ZipInputStream zip = new ZipInputStream(in);
        ZipEntry entry;
        byte[] buffer = new byte[8192];
        while ((entry = zip.getNextEntry()) != null) {
            if (entry.isDirectory()) {
                continue;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int n;
            while ((n = zip.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            files.put(entry.getName(), out.toByteArray());
        }
        // An empty archive, or a stream that yields no entries, is rejected here rather than later
        // as a missing OBJ.
        if (files.isEmpty()) {
            throw new IOException("Not a model archive");
        }
        return files;
    }
}
