package com.pelvalia.share;

import android.location.Location;

/**
 * Fields read by ShareUploader.uploadShare; each null field is left out of the request.
 */
public class ShareParams {
	/**
	 * Location sent as lat/lon, or null if not set.
	 */
	public Location location;
	public String locationName; // Name of location, or null if not known
	public String shareId; // Share identifier used in the request path.
	public String screenshotPath; // Path of the screenshot file.
	public String message;
	
	/**
	 * Title sent to the server.
	 */
	public String title;
	
	/**
	 * Description sent to the server.
	 */
	public String description;
	
	public String icon;
	
	public String link;

    /**
     * URL whose cookies are forwarded with the upload; null skips cookies.
     */
    public String cookieUrl;
}
