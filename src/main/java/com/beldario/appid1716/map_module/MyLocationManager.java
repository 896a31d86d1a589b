/*
 * Wraps the platform LocationManager. startPeriodicUpdates registers this object as listener for
 * the chosen providers, onLocationChanged stores each fix, and getLocation returns that fix or
 * falls back to the newest last-known one. disconnectClient unregisters and drops the service
 * reference, which startPeriodicUpdates fetches again, so start and stop can be repeated across
 * the host's lifecycle. Every provider call sits behind a permission check and a catch, so a
 * missing permission or an unknown provider name only logs.
 */
package com.beldario.appid1716.map_module;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.Collections;
import java.util.List;

/**
 * The user's location from android's LocationManager. provider names one location provider; an
 * empty one uses every enabled provider. Without a location permission nothing is requested and
 * getLocation() answers null.
 */
public class MyLocationManager implements LocationListener {
    private static final String TAG = "MyLocationManager";
    private static final long UPDATE_INTERVAL_MS = 5000;
    private static final float UPDATE_DISTANCE_M = 10;

    private final Context context;
    private final String provider;
    private LocationManager locationManager;
    /**
     * The last fix delivered to onLocationChanged. It is never cleared, so getLocation keeps
     * returning it after disconnectClient even when it is old.
     */
    private Location location;

    public MyLocationManager(Context context, String provider) {
        this.context = context;
        // Null is turned into "", which getProviders treats as all enabled providers.
        this.provider = provider == null ? "" : provider;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private List<String> getProviders() {
        if (!provider.isEmpty()) {
            return Collections.singletonList(provider);
        }
        // Only providers enabled at this moment are returned. A provider enabled later is not
        // added, since onProviderEnabled does nothing.
        return locationManager.getProviders(true);
    }

    /**
     * Asks every provider for updates every 5 s or 10 m, whichever comes later.
     */
    public void startPeriodicUpdates() {
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        // A still-null service means none is available. Without permission the request would throw
        // SecurityException, so the method returns without registering.
        if (locationManager == null || !hasPermission()) return;
        for (String name : getProviders()) {
            try {
                locationManager.requestLocationUpdates(name, UPDATE_INTERVAL_MS, UPDATE_DISTANCE_M, this);
            } catch (SecurityException | IllegalArgumentException e) {
                Log.d(TAG, "no updates from " + name + ": " + e.getMessage());
            }
        }
    }

    public void stopPeriodicUpdates() {
        if (locationManager != null) {
            // Removes this listener from all providers in one call.
            locationManager.removeUpdates(this);
        }
    }

    /**
     * The newest location received, else the newest last known one of the providers.
     */
    public Location getLocation() {
        if (location != null) return location;
        if (locationManager == null || !hasPermission()) return null;
        Location best = null;
        for (String name : getProviders()) {
            try {
                Location known = locationManager.getLastKnownLocation(name);
                // The newest fix by time wins regardless of accuracy: a fix with time 2000 beats
                // one with time 1500.
                if (known != null && (best == null || known.getTime() > best.getTime())) {
                    best = known;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.d(TAG, "no last location from " + name + ": " + e.getMessage());
            }
        }
        return best;
    }

    /**
     * Stops the updates and lets go of the system service; startPeriodicUpdates() gets it again.
     */
    public void disconnectClient() {
        stopPeriodicUpdates();
        // Once this is null, getLocation answers only from a stored fix until startPeriodicUpdates
        // runs again.
        locationManager = null;
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        Log.d(TAG, "location: " + newLocation);
        location = newLocation;
    }

    @Override
    public void onStatusChanged(String name, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String name) {
    }

    @Override
    public void onProviderDisabled(String name) {
    }
}
