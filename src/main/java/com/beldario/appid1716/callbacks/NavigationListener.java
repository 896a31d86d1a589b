package com.beldario.appid1716.callbacks;

public interface NavigationListener {
    void onPlaceSelected(double lat, double lng, String label);
    void onCompassChanged(boolean value);
    void onPickFromSearch(boolean forFrom);
    void onPickMyLocation(boolean forFrom);
    void onPickFavorite(boolean forFrom);
    void onSwapPoints();
    void onSheetHidden();
    void onStart();
    void onStop();
    void onDrawerClosed();
    /**
     * "Generate": the only query in this interface; true keeps the form open.
     */
    boolean onGenerate();
}
