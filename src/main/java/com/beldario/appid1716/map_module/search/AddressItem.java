/*
 * Plain holder for one geocoding result: display text and coordinates, filled through setters.
 * address starts as "", so getAddress returns null only after setAddress(null).
 */
package com.beldario.appid1716.map_module.search;

/**
 * One geocoder result. A result without usable coordinates keeps 0 for both.
 */
public class AddressItem {
    private String address = "";
    private double latitude;
    private double longitude;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
