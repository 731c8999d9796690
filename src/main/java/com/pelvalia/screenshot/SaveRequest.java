/*
 * Pairs a scanned file's path with its media Uri so both travel as one message object.
 */
package com.pelvalia.screenshot;

import android.net.Uri;

class SaveRequest {
	
	private String path;
	private Uri uri;

	public SaveRequest(String path, Uri uri) {
		this.path = path;
		this.uri = uri;
	}

	public String getPath() {
		return path;
	}

	public Uri getUri() {
		return uri;
	}
}
