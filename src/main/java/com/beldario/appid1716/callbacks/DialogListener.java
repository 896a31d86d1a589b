package com.beldario.appid1716.callbacks;

/**
 * What the catalog (CatalogFragment) asks of the map screen. onPlacePicked delivers a picked
 * place's latitude, longitude and name, and whether it fills the "from" field, in one call.
 */
public interface DialogListener {
    void onPlacePicked(String latitude, String longitude, String name, boolean forFrom);
    void onCatalogItemClicked();
    void onCatalogItemOpening();
    void closeCatalog();
    void clearSelectedMap();
    void showMapTitle(boolean shown, String mapName);
    void onMapSelected(String mapId);
    void onMarkerPicked(String serverId);
}
