/*
 * Retrofit service interface with two asynchronous GET calls whose callbacks get the raw Response
 * instead of a converted body. The paths are relative, so each method works only on an adapter
 * whose endpoint is the matching URL constant.
 */
package com.beldario.appid1716.network.address_search;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * The public address geocoders, as retrofit 1.9 calls them. The raw response is handed on, to be
 * read with network.Helper.getMyBodyString and parsed by BingResultParser or YandexResultParser.
 */
public interface Geocoder {
    String BING_URL = "https://dev.virtualearth.net";
    String YANDEX_URL = "https://geocode-maps.yandex.ru";

    /** Bing Maps Locations: "resourceSets" JSON. */
    @GET("/REST/v1/Locations")
    void bing(@Query("q") String query, @Query("key") String key, Callback<Response> callback);

    /** Yandex geocoder: "response.GeoObjectCollection" JSON. */
    @GET("/1.x/")
    void yandex(@Query("geocode") String query, @Query("format") String format, Callback<Response> callback);
}
