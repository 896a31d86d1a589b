package com.beldario.appid1716.map_module;

import java.util.HashMap;

/**
 * The ordering is meant for use with Collections.reverseOrder. Recommended items come first, then
 * items by name or by nearest distance.
 */
public class MarkersSorted implements Comparable  {

    final String LOG_TAG = "MarkersSorted";

    public HashMap<String, String> item;
    public float distance = 0f;
    private boolean isRecommended = false;

    public MarkersSorted(HashMap<String, String> item, float distance, boolean isRecommended){
        this.item = item;
        this.distance = distance;
        this.isRecommended = isRecommended;
    }

    public static int sortType;

    @Override
    public int compareTo(Object compareObject) {
        MarkersSorted item_in_compare = (MarkersSorted) compareObject;
        // A recommended item is "greater" than one that is not, on either side of the comparison.
        if (isRecommended != item_in_compare.isRecommended)
            return isRecommended ? 1 : -1;

        // sortType 1 sorts by name, otherwise by distance
        if (sortType==1){
            // If either name is null, the comparison falls back to distance.
            if ((item_in_compare.item.get("name")!=null)&&(item.get("name")!=null)) {
                return item_in_compare.item.get("name")
                        .compareToIgnoreCase(item.get("name"));
            }
        }

        return Float.compare(item_in_compare.distance, distance);
    }
}
