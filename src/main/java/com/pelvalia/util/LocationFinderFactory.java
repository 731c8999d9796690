/*
 * Picks a LocationFinder by the running platform version: devices at Gingerbread or later get
 * IntentLocationFinder, and older ones get PreGingerbreadLocationFinder.
 */
package com.pelvalia.util;

import android.content.Context;
import android.os.Build;

import com.pelvalia.util.location.IntentLocationFinder;
import com.pelvalia.util.location.LocationFinder;
import com.pelvalia.util.location.PreGingerbreadLocationFinder;

public class LocationFinderFactory
{

	public static LocationFinder create(Context context)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			return new IntentLocationFinder(context);
		else
			return new PreGingerbreadLocationFinder(context);
	}

}
