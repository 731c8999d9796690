/*
 * Stand-in: part of the replacement for the SDK's server (see StubServer). Not shipped with the SDK.
 */
package com.pelvalia.stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps what clients uploaded (shares, analytics) in memory, one numbered record per upload, and
 * lists the records.
 */
final class UploadStore {
    private final List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();

    /** Numbers the record of this kind and keeps it. */
    synchronized void add(String kind, Map<String, Object> record) {
        record.put("id", (long) (list(kind, null, null).size() + 1));
        record.put("kind", kind);
        record.put("time", System.currentTimeMillis());
        records.add(record);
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
