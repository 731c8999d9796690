/*
 * Stand-in: replaces the SDK's server for its API requests (see StubServer). Not shipped with the SDK.
 */
package com.pelvalia.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * The signed API of the server: POI pages, layer details, image search and share uploads, each
 * answered from the request and the data folder in the SDK's response envelope.
 */
final class ApiHandler implements HttpHandler {
    static final String POIS = "/api/layer/pois/";
    static final String DETAIL = "/layer/api/detail/";
    static final String SEARCH = "/layer/api/list/relevant/visual/all/";
    static final String SHARE = "/api/social/share/";

    /** Error codes of the envelope: unknown layer, missing or bad input, bad OAuth signature. */
    static final int NOT_FOUND = 42;
    static final int BAD_INPUT = 45;
    static final int BAD_SIGNATURE = 56;

    private final StubData data;
    private final UploadStore store;

    ApiHandler(StubData data, UploadStore store) {
        this.data = data;
        this.store = store;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (path.startsWith(SHARE) && !post) {
            // Lists what was shared, so a run and the tests can see it; not part of the SDK's API.
            String layer = segment(path, SHARE);
            Http.sendJson(exchange, 200, Json.object("shares", store.list("share", "layer", layer.isEmpty() ? null : layer)));
            return;
        }
        if (!OAuthCheck.verify(exchange, data)) {
            Http.sendJson(exchange, 200, Http.envelope(BAD_SIGNATURE, "OAuth signature verification failed"));
            return;
        }
        Map<String, String> query = Http.params(exchange.getRequestURI().getRawQuery());
        if (path.startsWith(POIS)) {
            Http.sendJson(exchange, 200, pois(segment(path, POIS), query));
        } else if (path.startsWith(DETAIL)) {
            Http.sendJson(exchange, 200, detail(segment(path, DETAIL)));
        } else if (path.equals(SEARCH) && post) {
            Http.sendJson(exchange, 200, search(exchange));
        } else if (path.startsWith(SHARE)) {
            Http.sendJson(exchange, 200, share(exchange, segment(path, SHARE), query));
        } else {
            Http.sendText(exchange, 404, "No such request: " + exchange.getRequestMethod() + " " + path);
        }
    }

    /** The path segment that follows the prefix: "/api/layer/pois/l1/" gives "l1". */
    private static String segment(String path, String prefix) {
        String rest = path.substring(prefix.length());
        int slash = rest.indexOf('/');
        return slash >= 0 ? rest.substring(0, slash) : rest;
    }

    /**
     * One page of the layer's hotspots: those on the reference images named in
     * recognizedReferenceImage (all when absent), the geo ones within radius of lat/lon, and, with
     * a SEARCHBOX filter, only those whose text holds it.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> pois(String layerId, Map<String, String> query) {
        StubData.LayerEntry entry = data.find(layerId);
        if (entry == null) {
            return Http.envelope(NOT_FOUND, "Layer " + layerId + " not found");
        }
        Set<String> keys = null;
        if (query.containsKey("recognizedReferenceImage")) {
            keys = new HashSet<String>(Arrays.asList(query.get("recognizedReferenceImage").split(",")));
        }
        double lat = parse(query.get("lat"), Double.NaN);
        double lon = parse(query.get("lon"), Double.NaN);
        Object layerRadius = entry.layer.get("radius");
        double radius = parse(query.get("radius"), layerRadius instanceof Number ? ((Number) layerRadius).doubleValue() : 1000);
        String search = query.containsKey("SEARCHBOX") ? query.get("SEARCHBOX").trim().toLowerCase() : "";

        List<Object> matching = new ArrayList<Object>();
        for (Object item : entry.hotspots) {
            Map<String, Object> hotspot = (Map<String, Object>) item;
            Map<String, Object> anchor = (Map<String, Object>) hotspot.get("anchor");
            if (anchor.containsKey("referenceImage")) {
                if (keys != null && !keys.contains(String.valueOf(anchor.get("referenceImage")))) {
                    continue;
                }
            } else if (anchor.containsKey("geolocation")) {
                Map<String, Object> geo = (Map<String, Object>) anchor.get("geolocation");
                double distance = distance(lat, lon, ((Number) geo.get("lat")).doubleValue(), ((Number) geo.get("lon")).doubleValue());
                if (Double.isNaN(distance) || distance > radius) {
                    continue;
                }
            }
            if (!search.isEmpty() && !text(hotspot).contains(search)) {
                continue;
            }
            matching.add(hotspot);
        }

        int pageSize = (int) data.number("pageSize", 3);
        int offset = (int) parse(query.get("pageKey"), 0);
        if (offset < 0 || offset > matching.size()) {
            return Http.envelope(BAD_INPUT, "Unknown pageKey " + query.get("pageKey"));
        }
        int end = Math.min(matching.size(), offset + pageSize);
        boolean more = end < matching.size();

        Map<String, Object> response = matching.isEmpty()
                ? Http.envelope(20, search.isEmpty() ? "No POIs here" : "No POIs match \"" + search + "\"")
                : Http.envelope(0, "ok");
        response.put("layer", entry.name());
        response.put("hotspots", new ArrayList<Object>(matching.subList(offset, end)));
        response.put("morePages", more);
        response.put("nextPageKey", more ? String.valueOf(end) : null);
        for (Map.Entry<String, Object> extra : entry.response.entrySet()) {
            // Layer actions and a dialog are sent with the first page only, or each page would add them again.
            boolean once = extra.getKey().equals("actions") || extra.getKey().equals("showDialog");
            if (!once || offset == 0) {
                response.put(extra.getKey(), extra.getValue());
            }
        }
        if (offset == 0) {
            List<Object> images = new ArrayList<Object>();
            Object all = entry.layer.get("referenceImages");
            if (all instanceof List) {
                for (Object image : (List<Object>) all) {
                    if (keys == null || keys.contains(String.valueOf(((Map<String, Object>) image).get("key")))) {
                        images.add(image);
                    }
                }
            }
            response.put("referenceImages", images);
        }
        return response;
    }

    /** The hotspot's title, description and footnote in lower case. */
    @SuppressWarnings("unchecked")
    private static String text(Map<String, Object> hotspot) {
        Map<String, Object> text = (Map<String, Object>) hotspot.get("text");
        if (text == null) {
            return "";
        }
        return (text.get("title") + " " + text.get("description") + " " + text.get("footnote")).toLowerCase();
    }

    private Map<String, Object> detail(String name) {
        StubData.LayerEntry entry = data.find(name);
        if (entry == null) {
            return Http.envelope(NOT_FOUND, "Layer " + name + " not found");
        }
        Map<String, Object> response = Http.envelope(0, "ok");
        response.put("layer", entry.layer);
        return response;
    }

    /**
     * The layers with a reference picture like the uploaded one, best match first. The best match's
     * own errorCode, errorString and message answer for the search where its POI page would fail
     * (not 0, not the success-with-message codes 20-29).
     */
    private Map<String, Object> search(HttpExchange exchange) throws IOException {
        Map<String, Multipart.Part> parts = Multipart.parse(exchange.getRequestHeaders().getFirst("Content-Type"),
                Http.readBody(exchange));
        Multipart.Part image = parts.get("image");
        if (image == null) {
            return withLayers(Http.envelope(BAD_INPUT, "No image uploaded"), new ArrayList<Object>());
        }
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image.data));
        if (picture == null) {
            return withLayers(Http.envelope(BAD_INPUT, "The image could not be read"), new ArrayList<Object>());
        }
        float[][] grids = ImageMatcher.queryGrids(picture);
        double threshold = data.number("matchThreshold", 0.4);
        List<Object[]> found = new ArrayList<Object[]>();
        for (StubData.LayerEntry entry : data.layers) {
            double best = Double.MAX_VALUE;
            for (float[] reference : entry.pictureGrids) {
                best = Math.min(best, ImageMatcher.bestDifference(grids, reference));
            }
            if (best < threshold) {
                found.add(new Object[] {best, entry});
            }
        }
        Collections.sort(found, new ByDifference());
        List<Object> layers = new ArrayList<Object>();
        for (Object[] match : found) {
            layers.add(((StubData.LayerEntry) match[1]).layer);
        }
        Map<String, Object> response = Http.envelope(0, layers.isEmpty() ? "Nothing found" : "ok");
        Map<String, Object> own = found.isEmpty() ? null : ((StubData.LayerEntry) found.get(0)[1]).response;
        int code = own == null || !(own.get("errorCode") instanceof Number)
                ? 0 : ((Number) own.get("errorCode")).intValue();
        if (code != 0 && (code < 20 || code > 29)) {
            response.put("errorCode", own.get("errorCode"));
            response.put("errorString", own.get("errorString"));
            response.put("message", own.get("message"));
        }
        return withLayers(response, layers);
    }

    /** Orders {difference, layer} pairs by their difference, smallest first. */
    static final class ByDifference implements Comparator<Object[]> {
        @Override
        public int compare(Object[] a, Object[] b) {
            return Double.compare((Double) a[0], (Double) b[0]);
        }
    }

    private static Map<String, Object> withLayers(Map<String, Object> response, List<Object> layers) {
        response.put("layers", layers);
        return response;
    }

    /** Stores the shared screenshot and fields; a share needs a known layer and a share_type. */
    private Map<String, Object> share(HttpExchange exchange, String layerName, Map<String, String> query) throws IOException {
        Map<String, Multipart.Part> parts = Multipart.parse(exchange.getRequestHeaders().getFirst("Content-Type"),
                Http.readBody(exchange));
        StubData.LayerEntry entry = data.find(layerName);
        if (entry == null) {
            return Http.envelope(NOT_FOUND, "Layer " + layerName + " not found");
        }
        if (!parts.containsKey("share_type")) {
            return Http.envelope(BAD_INPUT, "share_type is missing");
        }
        Map<String, Object> record = new LinkedHashMap<String, Object>();
        record.put("layer", entry.name());
        record.put("query", new LinkedHashMap<String, Object>(query));
        record.put("headers", Http.headers(exchange));
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        for (Multipart.Part part : parts.values()) {
            if (part.filename == null) {
                fields.put(part.name, part.text());
            }
        }
        record.put("fields", fields);
        Multipart.Part screenshot = parts.get("screenshot");
        if (screenshot != null) {
            BufferedImage picture = ImageIO.read(new ByteArrayInputStream(screenshot.data));
            record.put("screenshot", Json.object("bytes", (long) screenshot.data.length,
                    "contentType", screenshot.contentType,
                    "width", picture == null ? null : (long) picture.getWidth(),
                    "height", picture == null ? null : (long) picture.getHeight()));
        }
        store.add("share", record);
        return Http.envelope(0, "Shared to " + fields.get("services"));
    }

    private static double parse(String value, double fallback) {
        try {
            return value == null ? fallback : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
