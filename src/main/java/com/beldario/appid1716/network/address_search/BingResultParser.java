/*
 * Turns a JSON geocoding reply with "resourceSets" and "resources" into AddressItem entries. For
 * each resource it takes "name" as the address and the first geocode point's coordinates as
 * latitude and longitude. It keeps only points that MapHelper.isPointInMap accepts. Only the first
 * resource set and the first geocode point of each resource are read.
 */
package com.beldario.appid1716.network.address_search;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.beldario.appid1716.helper.LogUtils;
import com.beldario.appid1716.map_module.MapHelper;
import com.beldario.appid1716.map_module.search.AddressItem;

import java.util.ArrayList;

public final class BingResultParser {

  private static final String LOG_TAG = "BingRequestListener";

  /**
   * Returns null for null, empty or syntactically invalid JSON. It returns an empty list when the
   * expected nesting is absent, and otherwise one item per kept resource.
   */
  public ArrayList<AddressItem> parseBingAddress(String json) {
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

    // Gson throws IllegalStateException here if the top level is an array or primitive rather than
    // an object, because only JsonSyntaxException is caught above.
    JsonObject object = element.getAsJsonObject();

    if (object != null) {
      Log.d(LOG_TAG, "json= " + object);

      JsonArray array = object.getAsJsonArray("resourceSets");

      if (array != null && array.size() > 0) {
        JsonElement resourceJsonElement = array.get(0);
        JsonObject resourceSetItem = resourceJsonElement.getAsJsonObject();

        if (resourceSetItem != null) {
          JsonArray resources = resourceSetItem.getAsJsonArray("resources");

          if (resources != null && resources.size() > 0) {
            addressList = new ArrayList<>();

            for (int i = 0; i < resources.size(); i++) {

              AddressItem addressItem = new AddressItem();

              JsonObject resourcesItem = resources.get(i).getAsJsonObject();
              LogUtils.debug(LOG_TAG, "resourcesItem: " + resourcesItem);

              JsonElement nameItem = resourcesItem.get("name");
              String address = nameItem.getAsString();

              addressItem.setAddress(address);

              JsonArray geocodePoints = resourcesItem.getAsJsonArray("geocodePoints");

              if (geocodePoints != null && geocodePoints.size() != 0) {
                JsonObject geocodePointsItem = geocodePoints.get(0).getAsJsonObject();
                JsonArray coordinates = geocodePointsItem.getAsJsonArray("coordinates");

                LogUtils.debug(LOG_TAG, "coordinates: " + coordinates);

                // The pair is read as latitude first and longitude second, so [55.7, 37.6] gives
                // latitude 55.7. With fewer than two entries, the item is still added, but without
                // coordinates.
                if (coordinates != null && coordinates.size() > 1) {

                  double latitude = coordinates.get(0).getAsDouble();
                  double longitude = coordinates.get(1).getAsDouble();

                  // An out-of-map point drops the whole resource, address included, because
                  // continue skips the add below.
                  if (!MapHelper.isPointInMap(latitude, longitude)) {
                    continue;
                  }

                  LogUtils.debug(LOG_TAG, "Point on map");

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
    return addressList;
  }

}
