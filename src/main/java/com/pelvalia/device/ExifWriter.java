package com.pelvalia.device;

import android.media.ExifInterface;

import com.pelvalia.util.LogTags;

import java.io.IOException;

public class ExifWriter {

	private static final String TAG = LogTags.tagFor(ExifWriter.class);
	
	static {
		// Loading ExifInterface here makes a missing class fail when this class is initialized,
		// not on first use.
		try {
			Class.forName("android.media.ExifInterface");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Calling this forces the static initializer above to run.
	 */
	public static void preload() {
		// call to initialize the class
	}
	
	private ExifInterface exif;
	
	public ExifWriter(String filename) {
		// If the file cannot be read, exif stays null: setAttribute then does nothing and save
		// returns false.
		try {
			exif = new ExifInterface(filename);
		} catch (IOException e) {
			// ignored
		}
	}
	
	public void setAttribute(String tag, String attr) {
		if (exif != null) {
			exif.setAttribute(tag, attr);
		}
	}
	
	public boolean save() {
		if (exif == null) {
			return false;
		}
		try {
			exif.saveAttributes();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
}
