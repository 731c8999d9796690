/*
 * Stand-in: part of the replacement for the SDK's server (see StubServer). Not shipped with the SDK.
 */
package com.pelvalia.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Request and response helpers shared by the handlers: query and form parsing, encoding as the
 * SDK's Uri.encode does it, and JSON, text or byte replies.
 */
final class Http {
    private static final String UNRESERVED =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-!.~'()*";

    private Http() {
    }

    /** The host the client asked for, lower case and without a port. */
    static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            return "";
        }
        int colon = host.indexOf(':');
        return (colon >= 0 ? host.substring(0, colon) : host).toLowerCase();
    }

    /** The raw name=value pairs of a query or form body, still percent-encoded, in order. */
    static List<String[]> rawPairs(String raw) {
        List<String[]> pairs = new ArrayList<String[]>();
        if (raw == null || raw.isEmpty()) {
            return pairs;
        }
        for (String pair : raw.split("&")) {
            String[] p = pair.split("=", 2);
            pairs.add(new String[] {p[0], p.length == 2 ? p[1] : ""});
        }
        return pairs;
    }

    /** Decoded name/value pairs; a name given twice keeps its last value. */
    static Map<String, String> params(String raw) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String[] pair : rawPairs(raw)) {
            params.put(decode(pair[0]), decode(pair[1]));
        }
        return params;
    }

    /** Percent-decoding as UTF-8; a plus is a space, as in form bodies and Android's getQueryParameter. */
    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+') {
                out.write(' ');
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    /** Percent-decoding that keeps plus signs, as android.net.Uri.decode does. */
    static String decodeKeepPlus(String s) {
        return decode(s.replace("+", "%2B"));
    }

    /** Encodes like android.net.Uri.encode: letters, digits and _-!.~'()* stay, the rest is %XX of UTF-8. */
    static String uriEncode(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if (c < 128 && UNRESERVED.indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return sb.toString();
    }

    static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The request headers by lower-case name (the JDK server changes their case), each with its value or values. */
    static Map<String, Object> headers(HttpExchange exchange) {
        Map<String, Object> headers = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, List<String>> entry : exchange.getRequestHeaders().entrySet()) {
            headers.put(entry.getKey().toLowerCase(), entry.getValue().size() == 1 ? entry.getValue().get(0) : entry.getValue());
        }
        return headers;
    }

    /** The response envelope every JSON reply of the server carries. */
    static Map<String, Object> envelope(int errorCode, String errorString) {
        return Json.object("errorCode", (long) errorCode, "errorString", errorString);
    }

    /** Sends JSON on one line, gzip-compressed when the client accepts it. */
    static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.toLowerCase().contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(zipped);
            gzip.write(bytes);
            gzip.close();
            bytes = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        send(exchange, status, "application/json; charset=utf-8", bytes);
    }

    static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        boolean noBody = head || status == 304;
        exchange.sendResponseHeaders(status, noBody ? -1 : bytes.length);
        if (!noBody) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
        exchange.close();
    }
}
