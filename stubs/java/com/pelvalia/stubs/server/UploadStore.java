/*
 * Stand-in: part of the replacement for the SDK's server (see StubServer). Not shipped with the SDK.
 */
package com.pelvalia.stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps what clients uploaded (shares, analytics) in a fresh folder under the system temp dir,
 * one numbered folder per upload with its record.json and any attached file, and lists the records.
 */
final class UploadStore {
    final File root;
    private final List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();

    UploadStore() throws IOException {
        root = Files.createTempDirectory("stub-server-uploads-").toFile();
    }

    /** Stores the record (and the attachment when not null) and returns the folder it went to. */
    synchronized File add(String kind, Map<String, Object> record, String attachmentName, byte[] attachment)
            throws IOException {
        int id = list(kind, null, null).size() + 1;
        File folder = new File(new File(root, kind), String.valueOf(id));
        folder.mkdirs();
        record.put("id", (long) id);
        record.put("kind", kind);
        record.put("time", System.currentTimeMillis());
        if (attachment != null) {
            Files.write(new File(folder, attachmentName).toPath(), attachment);
            record.put("file", new File(folder, attachmentName).getPath());
        }
        Files.write(new File(folder, "record.json").toPath(), Json.write(record).getBytes(StandardCharsets.UTF_8));
        records.add(record);
        return folder;
    }

    /** The records of one kind, in arrival order, whose field has the given value (any when value is null). */
    synchronized List<Object> list(String kind, String field, String value) {
        List<Object> result = new ArrayList<Object>();
        for (Map<String, Object> record : records) {
            if (kind.equals(record.get("kind")) && (value == null || value.equals(record.get(field)))) {
                result.add(record);
            }
        }
        return result;
    }
}
