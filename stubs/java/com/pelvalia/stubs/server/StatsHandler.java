/*
 * Stand-in: replaces the SDK's analytics host (see StubServer). Not shipped with the SDK.
 */
package com.pelvalia.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Stores every upload to the analytics host as it came (method, path, query, headers, body; a
 * gzip body is unpacked, a body that is not UTF-8 text kept as Base64) and lists the stored
 * uploads as JSON on any GET.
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
        byte[] body = Http.readBody(exchange);
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        }
        Map<String, Object> record = new LinkedHashMap<String, Object>();
        record.put("method", exchange.getRequestMethod());
        record.put("path", exchange.getRequestURI().getPath());
        record.put("query", new LinkedHashMap<String, Object>(Http.params(exchange.getRequestURI().getRawQuery())));
        record.put("headers", Http.headers(exchange));
        try {
            record.put("body", StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(body)).toString());
        } catch (CharacterCodingException e) {
            record.put("bodyBase64", Base64.getEncoder().encodeToString(body));
        }
        store.add("analytics", record, "body", body);
        Http.sendJson(exchange, 200, Http.envelope(0, "stored"));
    }
}
