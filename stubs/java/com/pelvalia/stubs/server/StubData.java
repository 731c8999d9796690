/*
 * Stand-in: part of the replacement for the SDK's server (see StubServer). Not shipped with the SDK.
 */
package com.pelvalia.stubs.server;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The server's data folder (stubs/data): settings.json, one layers/NAME.json per layer ("layer":
 * the layer object, "hotspots": its POIs, "response": further fields of its POI pages), the files
 * under files/ and the layer icons under images/.
 */
final class StubData {
    final File root;
    final Map<String, Object> settings;
    final List<LayerEntry> layers = new ArrayList<LayerEntry>();

    /** One layer with its hotspots and the grids of its reference pictures. */
    static final class LayerEntry {
        Map<String, Object> layer;
        List<Object> hotspots;
        Map<String, Object> response;
        final List<String> pictureKeys = new ArrayList<String>();
        final List<float[]> pictureGrids = new ArrayList<float[]>();

        String name() {
            return String.valueOf(layer.get("name"));
        }

        String id() {
            return String.valueOf(layer.get("id"));
        }
    }

    @SuppressWarnings("unchecked")
    StubData(File root) throws IOException {
        this.root = root;
        this.settings = (Map<String, Object>) Json.parse(read(new File(root, "settings.json")));
        File[] files = new File(root, "layers").listFiles();
        if (files == null) {
            throw new IOException("No layers folder in " + root);
        }
        Arrays.sort(files);
        for (File file : files) {
            if (!file.getName().endsWith(".json")) {
                continue;
            }
            Map<String, Object> json = (Map<String, Object>) Json.parse(read(file));
            LayerEntry entry = new LayerEntry();
            entry.layer = (Map<String, Object>) json.get("layer");
            entry.hotspots = json.containsKey("hotspots") ? (List<Object>) json.get("hotspots") : new ArrayList<Object>();
            entry.response = json.containsKey("response") ? (Map<String, Object>) json.get("response")
                    : Collections.<String, Object>emptyMap();
            loadPictures(entry);
            layers.add(entry);
        }
    }

    /** Reads each reference picture that a featuresUrl names under /files/ and keeps its grid. */
    @SuppressWarnings("unchecked")
    private void loadPictures(LayerEntry entry) throws IOException {
        Object images = entry.layer.get("referenceImages");
        if (!(images instanceof List)) {
            return;
        }
        for (Object item : (List<Object>) images) {
            Map<String, Object> image = (Map<String, Object>) item;
            File file = localFile(String.valueOf(image.get("featuresUrl")));
            BufferedImage picture = file == null ? null : ImageIO.read(file);
            if (picture == null) {
                throw new IOException("Layer " + entry.name() + ": no readable picture for " + image.get("featuresUrl"));
            }
            entry.pictureKeys.add(String.valueOf(image.get("key")));
            entry.pictureGrids.add(ImageMatcher.grid(picture, 1.0));
        }
    }

    /** The file a URL of this server names: /files/... and /images/... map to those folders. */
    File localFile(String url) {
        String path = URI.create(url).getPath();
        if (path == null || !(path.startsWith("/files/") || path.startsWith("/images/"))) {
            return null;
        }
        File file = new File(root, path.substring(1));
        return file.isFile() ? file : null;
    }

    /** The layer with this id or name, or null. */
    LayerEntry find(String idOrName) {
        for (LayerEntry entry : layers) {
            if (entry.id().equals(idOrName) || entry.name().equals(idOrName)) {
                return entry;
            }
        }
        return null;
    }

    String setting(String key) {
        return String.valueOf(settings.get(key));
    }

    double number(String key, double fallback) {
        Object value = settings.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : fallback;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
