package com.beldario.appid1716.callbacks;

import android.util.SparseArray;

import com.beldario.appid1716.objects.Marker;

import java.util.HashMap;

/**
 * Mixes void notifications with boolean queries such as isMuted, isCached and isReady.
 */
public interface RouteListener {
    void onLoad();
    boolean isMuted();
    void onOpen();
    void onPause();
    void onRefresh();
    void onSave();
    boolean isUpdated();
    void onYield();
    void onMarkerAdded(Marker m);
    /**
     * Steps are keyed by int index, and each step is a map of string fields; the boolean goes back
     * to the caller.
     */
    boolean onStepsLoaded(SparseArray<HashMap<String, String>> steps);
    void onAbort();
    boolean isInitialized();
    void onAzimuth();
    void onRouteIndex(int index);
    void onMarkerRemoved(Marker m);
    void onRouteInfo(HashMap<String, String> lines);
    boolean hasSteps(SparseArray<HashMap<String, String>> steps);
    boolean hasRoute(String name);
    void onMarkerSelected(Marker m);
    boolean isCached(String name);
    boolean isExpired(String name);
    boolean isReady();
}
