package com.pelvalia.poi;

import java.util.List;

/**
 * Supplies the POIs that ActionTrigger checks on each location update.
 */
public interface PoiSource {

	/**
	 * Gets a sorted list of POIs.
	 * 
	 * @return the POI list
	 */
	List getPois();
}
