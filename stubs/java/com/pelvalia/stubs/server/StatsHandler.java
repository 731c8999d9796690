/*
 * Stand-in: replaces the SDK's analytics host (see StubServer). Not shipped with the SDK.
 */
package com.pelvalia.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stores every upload to the analytics host as it came (method, path, query, headers, body as
 * text) and lists the stored uploads as JSON on any GET.
 */
final class StatsHandler implements HttpHandler {
    private final UploadStore store;

    StatsHandler(UploadStore store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            Http.sendJson(exchange, 200, Json.object("uploads", store.list("analytics", null, null)));
            return;
        }
        Map<String, Object> record = new LinkedHashMap<String, Object>();
        record.put("method", exchange.getRequestMethod());
        record.put("path", exchange.getRequestURI().getPath());
        record.put("query", new LinkedHashMap<String, Object>(Http.params(exchange.getRequestURI().getRawQuery())));
        record.put("headers", Http.headers(exchange));
        record.put("body", new String(Http.readBody(exchange), StandardCharsets.UTF_8));
        store.add("analytics", record);
        Http.sendJson(exchange, 200, Http.envelope(0, "stored"));
    }
}
