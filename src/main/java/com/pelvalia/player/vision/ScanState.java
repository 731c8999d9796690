/*
 * The states the scanning UI can be in, including the point tip overlay.
 */
package com.pelvalia.player.vision;

public enum ScanState {
	NONE, TAP_TO_SCAN, SCANNING, GETTING_CONTENT, NOTHING_FOUND, POINT_TIP
}
