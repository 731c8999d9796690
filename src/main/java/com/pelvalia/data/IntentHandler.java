package com.pelvalia.data;

import android.content.Intent;

/**
 * Callback interface that lets consumers handle intents
 */
public interface IntentHandler {
    /**
     * Single-method callback, so any consumer can supply its own intent handling.
     */
    void handleIntent(Intent intent);
}
