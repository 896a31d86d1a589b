/*
 * Keeps the state that the pop-up and info-window layers share, and the checks that gate them.
 * onCreate builds the API key and a MarkerLoader for appId once the inherited setup has run.
 * Subclasses supply the hooks that report whether the info window is open, hide it and reload the
 * markers.
 */
package com.beldario.appid1716.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.beldario.appid1716.c.ApiKeys;
import com.beldario.appid1716.map_module.MarkerLoader;

/**
 * The state the pop-up and info-window layers share: whether a pop-up was shown, the marker
 * loader and the info window's arguments.
 */
public abstract class BaseActivity3 extends PreferenceKeys {
    protected boolean isPopUpShown = false;
    protected MarkerLoader markerLoader;
    protected String apiKey;
    protected int timer;
    protected String serverURL = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiKey = new ApiKeys().getKey();
        markerLoader = new MarkerLoader(this, appId);
    }

    /**
     * Pop-ups wait while the info window, the search or another fragment is over the map.
     */
    protected boolean isPopUpAllowed() {
        // Both conditions must hold; an empty back stack means no fragment has been added over the
        // map.
        return fragmentManager.getBackStackEntryCount() == 0 && !isInfoWindowOpen();
    }

    protected boolean isScreenReady() {
        // False once the activity is finishing or the map controller is not ready, so callers skip
        // map work then.
        return !isFinishing() && mapController.isReady();
    }

    protected boolean hasUserLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    protected void updateConnectivity() {
        // Passes the current internet availability to the map controller on each call; this class
        // keeps no copy of it.
        mapController.setOnlineMode(helper.isInternetAvailable());
    }

    /**
     * The rating prompt was answered with a low mark.
     */
    public void onLowRating() {
        sendFirebaseEvent("rate_app_denied");
    }

    protected abstract boolean isInfoWindowOpen();

    protected abstract void refreshMarkers();

    public abstract void hideInfoWindow();

    public abstract void onInfoWindowHidden();
}
