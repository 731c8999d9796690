/*
 * Stand-in: part of the replacement for the SDK's server (see StubServer). Not shipped with the SDK.
 */
package com.pelvalia.stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Splits a multipart/form-data body into its parts, by name.
 */
final class Multipart {
    /** One part: its name, file name, content type and bytes. */
    static final class Part {
        String name;
        String filename;
        String contentType;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private Multipart() {
    }

    /** The parts of the body, or an empty map when the content type is not multipart. */
    static Map<String, Part> parse(String contentType, byte[] body) {
        Map<String, Part> parts = new LinkedHashMap<String, Part>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String boundary = contentType.substring(b + "boundary=".length()).split(";")[0].trim();
        if (boundary.startsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length;
            if (headerStart + 1 < body.length && body[headerStart] == '-' && body[headerStart + 1] == '-') {
                break;
            }
            headerStart += 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headerStart);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            Part part = new Part();
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    part.name = attribute(line, "name");
                    part.filename = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            part.data = Arrays.copyOfRange(body, headerEnd + 4, next);
            if (part.name != null) {
                // A repeated part name keeps only the last such part, whereas multipart/form-data
                // allows several parts under one name, as a multi-file input sends.
                parts.put(part.name, part);
            }
            start = next + 2;
        }
        return parts;
    }

    private static String attribute(String header, String name) {
        // Only quoted values are found here, so an unquoted name=value, which the form-data
        // disposition header may carry, gives null.
        String key = " " + name + "=\"";
        int i = header.indexOf(key);
        if (i < 0) {
            key = ";" + name + "=\"";
            i = header.indexOf(key);
        }
        if (i < 0) {
            return null;
        }
        int from = i + key.length();
        return header.substring(from, header.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
