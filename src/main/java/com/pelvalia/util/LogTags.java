package com.pelvalia.util;

/**
 * Every TAG built through tagFor, as in LayarHttpClient, ends up null.
 */
public class LogTags {

    /** Log tags are disabled; always returns null. */
    public static String tagFor(Class<?> clazz) {
        return null;
    }
}
