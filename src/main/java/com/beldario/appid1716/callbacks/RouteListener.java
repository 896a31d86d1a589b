package com.beldario.appid1716.callbacks;

import android.util.SparseArray;

import com.beldario.appid1716.objects.Marker;

import java.util.HashMap;

/**
 * Mixes void notifications with boolean ones such as onNoDescription and onPictureCached, and
 * queries such as isReady.
 */
public interface RouteListener {
    void onMarkerLoaded();
    boolean onNoDescription();
    void onOpen();
    void onPause();
    void onRefresh();
    void onSave();
    boolean isUpdated();
    void onYield();
    void onEditMarker(Marker m);
    /**
     * The description pages are keyed by int index, and each page is a map of string fields; the
     * boolean goes back to the caller.
     */
    boolean onDescriptionLoaded(SparseArray<HashMap<String, String>> steps);
    void onAbort();
    boolean isInitialized();
    void onAzimuth();
    void onRouteIndex(int index);
    void onMarkerRemoved(Marker m);
    void onRouteInfo(HashMap<String, String> lines);
    boolean hasSteps(SparseArray<HashMap<String, String>> steps);
    boolean onMarkerName(String name);
    void onDirectionsToMarker(Marker m);
    boolean onPictureCached(String serverId);
    boolean isExpired(String name);
    boolean isReady();
}
