/*
 * Stand-in: replaces the SDK's server for the files and icons it serves (see StubServer). Not shipped with the SDK.
 */
package com.pelvalia.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Serves /files/... and /images/LAYER/icon_SIZE.png from the data folder, unsigned, with ETag,
 * Last-Modified and Expires, answering 304 to a matching If-None-Match or, without one, to an
 * If-Modified-Since not older than the file.
 */
final class FileHandler implements HttpHandler {
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private final StubData data;

    FileHandler(StubData data) {
        this.data = data;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File file = data.localFile("http://" + Http.host(exchange) + exchange.getRequestURI().getRawPath());
        if (file == null) {
            Http.sendText(exchange, 404, "No such file: " + exchange.getRequestURI().getPath());
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String etag = "\"" + sha1(bytes).substring(0, 16) + "\"";
        long lastModified = file.lastModified() / 1000 * 1000;
        long expires = System.currentTimeMillis() + (long) (data.number("expiresSeconds", 3600) * 1000);
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(lastModified)));
        exchange.getResponseHeaders().set("Expires", HTTP_DATE.format(Instant.ofEpochMilli(expires)));
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        boolean notModified;
        if (ifNoneMatch != null) {
            notModified = matches(ifNoneMatch, etag);
        } else {
            long since = parseDate(ifModifiedSince);
            notModified = since >= 0 && lastModified <= since;
        }
        Http.send(exchange, notModified ? 304 : 200, contentType(file.getName()), bytes);
    }

    private static boolean matches(String ifNoneMatch, String etag) {
        for (String tag : ifNoneMatch.split(",")) {
            tag = tag.trim();
            if (tag.startsWith("W/")) {
                tag = tag.substring(2);
            }
            if (tag.equals("*") || tag.equals(etag)) {
                return true;
            }
        }
        return false;
    }

    /** The time of an HTTP date in milliseconds, or -1 when absent or unreadable. */
    private static long parseDate(String value) {
        if (value == null) {
            return -1;
        }
        try {
            return ZonedDateTime.parse(value.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (lower.endsWith(".wav")) {
            return "audio/wav";
        } else if (lower.endsWith(".mp4")) {
            return "video/mp4";
        } else if (lower.endsWith(".l3d")) {
            return "model/vnd.layar.l3d";
        } else if (lower.endsWith(".json")) {
            return "application/json";
        }
        return "application/octet-stream";
    }

    private static String sha1(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
