/*
 * Turns a JSON geocoding reply shaped as response, GeoObjectCollection, featureMember into
 * AddressItem entries. Each GeoObject gives its address from GeocoderMetaData "text" and its
 * position from Point "pos", a space-separated longitude-then-latitude string. Items whose parsed
 * point fails MapHelper.isPointInMap are left out. Items that lack metadata or a Point are still
 * added, carrying only what was found.
 */
package com.beldario.appid1716.network.address_search;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.beldario.appid1716.map_module.MapHelper;
import com.beldario.appid1716.map_module.search.AddressItem;

import java.util.ArrayList;

public class YandexResultParser {

    private static final String LOG_TAG = "YandexResultParser";

    /**
     * Returns null for null, empty or unparsable JSON. It returns an empty list when the response,
     * collection or featureMember level is missing, and otherwise one item per accepted GeoObject.
     */
    public ArrayList<AddressItem> parseYandexAddress(String json) {
        if (json == null || json.equals("")) {
            return null;
        }

        ArrayList<AddressItem> addressList = new ArrayList<>();

        JsonParser parser = new JsonParser();

        JsonElement element;

        try {
            element = parser.parse(json);
        } catch (JsonSyntaxException ex) {
            return null;
        }

        // Gson throws IllegalStateException if the top-level value is not an object; that
        // exception is not caught here.
        JsonObject object = element.getAsJsonObject();

        if (object != null) {

            Log.d(LOG_TAG, "json= " + object);

            JsonObject responseJsonObject = object.getAsJsonObject("response");

            if (responseJsonObject != null) {
                JsonObject collectionJsonObject = responseJsonObject.getAsJsonObject("GeoObjectCollection");
                if (collectionJsonObject != null) {
                    JsonArray featureJsonArray = collectionJsonObject.getAsJsonArray("featureMember");

                    if (featureJsonArray != null) {
                        addressList = new ArrayList<>();

                        for (int i = 0; i < featureJsonArray.size(); i++) {
                            JsonObject featureItem = featureJsonArray.get(i).getAsJsonObject();
                            if (featureItem != null) {

                                JsonObject geoObjectItem = featureItem.getAsJsonObject("GeoObject");
                                if (geoObjectItem != null) {
                                    // The item is created before its parts are read, so a
                                    // GeoObject with neither metadata nor Point is still added,
                                    // with no address or coordinates.
                                    AddressItem addressItem = new AddressItem();

                                    JsonObject metaDataPropertyItem = geoObjectItem.getAsJsonObject("metaDataProperty");
                                    if (metaDataPropertyItem != null) {
                                        JsonObject geoCoderMetadataItem = metaDataPropertyItem.getAsJsonObject("GeocoderMetaData");
                                        if (geoCoderMetadataItem != null) {
                                            JsonElement textElement = geoCoderMetadataItem.get("text");
                                            String address = textElement.getAsString();
                                            addressItem.setAddress(address);
                                        }
                                    }

                                    JsonObject pointItem = geoObjectItem.getAsJsonObject("Point");
                                    if (pointItem != null) {
                                        JsonElement posElement = pointItem.get("pos");
                                        String pos = posElement.getAsString();

                                        if (pos != null) {
                                            String longitudeString = "";
                                            String latitudeString = "";

                                            // The string is split at spaces. Characters before the
                                            // first space build the longitude and all non-space
                                            // characters after it build the latitude. For example,
                                            // "37.61 55.75" gives longitude "37.61" and latitude
                                            // "55.75". Any further space only keeps the flag set,
                                            // so "1 2 3" gives latitude "23".
                                            boolean isSpaceBetweenLatAndLong = false;

                                            for (int j = 0; j < pos.length(); j++) {
                                                char c = pos.charAt(j);
                                                if (c == ' ') {
                                                    isSpaceBetweenLatAndLong = true;
                                                } else {
                                                    if (!isSpaceBetweenLatAndLong) {
                                                        longitudeString = longitudeString + c;
                                                    } else {
                                                        latitudeString = latitudeString + c;
                                                    }
                                                }
                                            }

                                            Log.d(LOG_TAG, "longitudeString= " + longitudeString);
                                            Log.d(LOG_TAG, "latitudeString= " + latitudeString);

                                            // A part that does not parse, such as an empty string
                                            // when pos has no space, leaves that coordinate at 0.
                                            // The zero is still passed to the map check below.
                                            double latitude = 0;

                                            try {
                                                latitude = Double.parseDouble(latitudeString);
                                            } catch (NumberFormatException ignored) {
                                            }

                                            double longitude = 0;

                                            try {
                                                longitude = Double.parseDouble(longitudeString);
                                            } catch (NumberFormatException ignored) {
                                            }

                                            // A point the map rejects drops the whole GeoObject,
                                            // address included, because continue skips the add
                                            // below.
                                            if (!MapHelper.isPointInMap(latitude, longitude)) {
                                                continue;
                                            }

                                            addressItem.setLatitude(latitude);
                                            addressItem.setLongitude(longitude);
                                        }
                                    }

                                    addressList.add(addressItem);
                                }
                            }
                        }
                    }
                }
            }
        }
        return addressList;
    }
}
