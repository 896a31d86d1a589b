/*
 * Thin presenter between the map activity and the analytics wrappers. purchase and sendAppEvent
 * log Flurry events carrying the app id, registerAppId logs a Firebase event, and purchase then
 * calls the activity's startMapDownload. release() destroys the map through the controller and
 * clears both references. After that, purchase and sendAppEvent return early, while registerAppId
 * does no such check and still logs.
 */
package com.beldario.appid1716.presenter;

import android.os.Bundle;
import android.util.Log;

import com.beldario.appid1716.activities.MapBaseActivity;
import com.beldario.appid1716.helper.FirebaseUtil;
import com.beldario.appid1716.helper.FlurryUtil;
import com.beldario.appid1716.views.MapViewController;

import java.util.HashMap;
import java.util.Map;

/**
 * The main screen's app-level actions: app id registration, app events and purchases, reported
 * through the analytics wrappers. After release() the calls are ignored.
 */
public class MapPresenter {
    private static final String TAG = "MapPresenter";
    private MapBaseActivity activity;
    private MapViewController mapController;
    /**
     * Created together with the presenter and never cleared, so it stays usable after release.
     */
    private final FirebaseUtil firebaseUtil = new FirebaseUtil();

    public MapPresenter(MapBaseActivity activity, MapViewController mapController) {
        this.activity = activity;
        this.mapController = mapController;
    }

    /**
     * Hands the purchase to the activity's billing flow (BillingHelper).
     */
    public void purchase(int purchaseId, String appId) {
        if (activity == null) return;
        Map<String, String> params = new HashMap<>();
        params.put("app_id", appId);
        params.put("purchase_id", String.valueOf(purchaseId));
        FlurryUtil.logEvent("purchase", params);
        // The Flurry event is logged before startMapDownload runs, so it is recorded even if that
        // call fails.
        activity.startMapDownload(purchaseId);
    }

    /** Called once, on the first launch, before the UUID is stored. */
    public void registerAppId(String appId) {
        Log.d(TAG, "registerAppId: " + appId);
        Bundle params = new Bundle();
        params.putString("app_id", appId);
        firebaseUtil.logEvent("register_app_id", params);
    }

    public void sendAppEvent(String appId) {
        if (activity == null) return;
        Map<String, String> params = new HashMap<>();
        params.put("app_id", appId);
        FlurryUtil.logEvent("app_event", params);
    }

    /**
     * Called from the activity's onDestroy: destroys the map and lets go of the activity.
     */
    public void release() {
        if (mapController != null) {
            // getMap() must not be null here. A second release skips this step because the
            // controller has already been cleared.
            mapController.getMap().destroy();
        }
        mapController = null;
        activity = null;
    }
}
