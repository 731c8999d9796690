/*
 * Maps a content URI or text payload to a content kind and its MIME type. It tests the string in a
 * fixed order: file extensions first, then scheme prefixes, then a bare host-name pattern, and
 * last whether it parses as a URI at all.
 */
package com.pelvalia.player.vision.content;

import java.net.URI;

public enum ContentType {
	VIDEO("video/mp4"),
	AUDIO("audio/mp3"),
	LINK("text/html"),
	VCARD("text/vcard"),
	SMS("application/vnd.3gpp.sms"),
	TEL("application/vnd.arview.tel"),
	EMAIL("message/rfc822"),
	LAYAR("application/vnd.arview.internal"),
	GEO("application/vnd.arview.geo"),
	L3D("model/vnd.arview.l3d"),
	
	UNKNOWN("application/vnd.arview.external"),
	TEXT("text/plain"),
	/**
	 * UNKNOWN and MARKET share one MIME string, so mimeType alone cannot tell them apart.
	 */
	MARKET("application/vnd.arview.external");

	public final String mimeType;

	private ContentType(String mimeType) {
		this.mimeType = mimeType;
	}

	public static ContentType fromUri(String uri) {
		// A null uri throws NullPointerException here. The string is lowercased once so suffix and
		// prefix tests ignore case, but the vCard check and the host pattern below use the
		// original string and stay case-sensitive.
		String lowercaseUri = uri.toLowerCase();
		// Extension tests come first, so an http URL ending in .mp4 is VIDEO, not LINK.
		if (lowercaseUri.endsWith(".mp4") || lowercaseUri.endsWith(".m4v")) {
			return ContentType.VIDEO;
		} else if (lowercaseUri.endsWith(".mp3")) {
			return ContentType.AUDIO;
		} else if (lowercaseUri.endsWith(".l3d")) {
			return ContentType.L3D;
		} else if (lowercaseUri.startsWith("layar://")
				|| lowercaseUri.startsWith("http://www.example/open/")) {
			return ContentType.LAYAR;
		} else if (lowercaseUri.startsWith("http://")
				|| lowercaseUri.startsWith("https://")) {
			return ContentType.LINK;
		} else if (uri.startsWith("BEGIN:VCARD")) {
			return ContentType.VCARD;
		} else if (lowercaseUri.startsWith("sms:")
				|| lowercaseUri.startsWith("smsto:")) {
			return ContentType.SMS;
		} else if (lowercaseUri.startsWith("tel:")) {
			return ContentType.TEL;
		} else if (lowercaseUri.startsWith("mailto:")) {
			return ContentType.EMAIL;
		} else if (lowercaseUri.startsWith("geo:")) {
			return ContentType.GEO;
		} else if (lowercaseUri.startsWith("market://")) {
			return ContentType.MARKET;
		} else if (uri.matches("^([\\da-z\\.-]+)\\.([a-z\\.]{2,6})([\\/\\w \\.-]*)*\\/?")) {
			return ContentType.LINK;
		} else {
			// Anything URI.create accepts, such as an unknown scheme, becomes UNKNOWN; text it
			// rejects, for example text containing a space, becomes TEXT.
			try {
				URI.create(uri);
				return ContentType.UNKNOWN;
			} catch (IllegalArgumentException e) {
				return ContentType.TEXT;
			}
		}
	}
}
