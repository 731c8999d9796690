/*
 * Orders POIs by ascending distance, returning the difference of the two integer distances.
 */
package com.pelvalia.poi;

import com.pelvalia.data.POI;

import java.util.Comparator;

public class PoiRankComparator implements Comparator {
	
	public int compareByRank(POI o1, POI o2) {
		return o1.distance - o2.distance;
	}

	public int compare(Object arg0, Object arg1) {
		return compareByRank((POI)arg0, (POI)arg1);
	}
}
