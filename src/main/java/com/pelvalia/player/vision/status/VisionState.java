/*
 * Stages of a vision search, which VisionStatusView.setState maps to status icons.
 */
package com.pelvalia.player.vision.status;

public enum VisionState {
    NONE,
    ANALYZING,
    SEARCH_FAILED,
    LOADING_CONTENT,
    FAILED,
    SUCCESS
}
