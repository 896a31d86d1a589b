/*
 * Host callbacks for track recording and the map catalog. It repeats every DialogListener method
 * signature and AnalyticsSink's three-string sendEvent. It adds track start, name, label, index,
 * done and toggle events, the isTracking and getTrackId queries, and buildUrl.
 */
package com.beldario.appid1716.callbacks;

public interface TrackingListener {
    String buildUrl(String message, String message1, String message2, String message3, String message4);
    void onPlacePicked(String latitude, String longitude, String name, boolean forFrom);
    void onTrackToggle(boolean value, String key);
    void onCatalogItemClicked();
    void onCatalogItemOpening();
    boolean isTracking();
    String getTrackId();
    void closeCatalog();
    void onTrackStart();
    void clearSelectedMap();
    void showMapTitle(boolean shown, String mapName);
    void onTrackIndex(int index);
    void onTrackName(String name);
    void onTrackDone();
    void onMapSelected(String mapId);
    void onMarkerPicked(String serverId);
    void onTrackLabel(String folder);
    void sendEvent(String category, String action, String label);
}
