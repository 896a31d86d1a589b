/*
 * An immutable Serializable value holding latitude, longitude, zoom level and a label. Everything
 * is set once in the constructor and only read afterwards, so it can be passed as an intent extra
 * and shared freely.
 */
package com.beldario.appid1716.objects;

import java.io.Serializable;

/**
 * A point to open the map at ("my_geo_point" extra of the start screen).
 */
public class MyGeoPoint implements Serializable {
    private final double latitude;
    private final double longitude;
    private final int zoom;
    private final String label;

    public MyGeoPoint(double latitude, double longitude, int zoom, String label) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoom = zoom;
        this.label = label;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getZoom() {
        return zoom;
    }

    public String getLabel() {
        return label;
    }
}
