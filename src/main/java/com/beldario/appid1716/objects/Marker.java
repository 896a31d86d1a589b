/*
 * Serializable value object for a place. It is built from a database row map or filled through
 * setters, and it carries the original row so receivers can read columns not copied into fields.
 */
package com.beldario.appid1716.objects;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Random;

/**
 * A place shown in the info window; passed between screens as a Serializable extra.
 */
public class Marker implements Serializable {
    /**
     * For a marker made with the empty constructor this stays null until generateRandomId runs;
     * nothing else sets it.
     */
    private String serverId;
    private String name;
    private double latitude;
    private double longitude;
    private String moreInfoUrl;
    /**
     * A HashMap, so it is serialized along with the marker; its String values serialize as well.
     */
    private HashMap<String, String> row;

    public Marker() {
    }

    /**
     * From a markers row: server_id, name, latitude, longitude. A row without coordinates throws
     * NullPointerException.
     */
    public Marker(HashMap<String, String> row) {
        serverId = row.get("server_id");
        name = row.get("name");
        // Double.parseDouble throws NumberFormatException on text that is not a number, such as an
        // empty string.
        latitude = Double.parseDouble(row.get("latitude"));
        longitude = Double.parseDouble(row.get("longitude"));
        moreInfoUrl = row.get("more_info_url");
        this.row = row;
    }

    /**
     * Gives a new point its own server id, a random int as UserPointActivity stores it.
     */
    public void generateRandomId() {
        // Any int value can result, negatives included (for example "-1234"). Nothing here checks
        // it against existing ids.
        serverId = String.valueOf(new Random().nextInt());
    }

    public String getServerId() {
        return serverId;
    }

    /** The place's details JSON, whose "gallery" PhotosActivity shows; null for none. */
    public String getMoreInfoUrl() {
        return moreInfoUrl;
    }

    /** The row the marker was made from; null for a marker made without one. */
    public HashMap<String, String> getRow() {
        return row;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
