/*
 * Orders POIs by ascending sortOrder: a lower value sorts first, and equal values compare as 0.
 */
package com.pelvalia.data;

import java.util.Comparator;

public class PoiComparator implements Comparator<POI> {

    public int comparePoi(POI poi1, POI poi2) {
        return poi1.sortOrder - poi2.sortOrder;
    }

    public int compare(POI poi1, POI poi2) {
        return comparePoi(poi1, poi2);
    }

}
