package com.beldario.appid1716.callbacks;

public interface NavigationListener {
    void onPlaceSelected(double lat, double lng, String label);
    void onCompassChanged(boolean value);
    void onDetailsChanged(boolean value);
    void onFollowChanged(boolean value);
    void onGuideChanged(boolean value);
    void onPrevious();
    void onQuit();
    void onStart();
    void onStop();
    void onVoice();
    /**
     * The only query in this interface; all other methods are void notifications.
     */
    boolean isActive();
}
