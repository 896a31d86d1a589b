/*
 * Shows a rating prompt (SetMarkFragment) or a general popup (SinglePopUpFragment) over the map,
 * each added to map_frame_container on the back stack. onCreate builds both fragments and advances
 * the stored sub_activity_counter. Each resume schedules showPopUpIfNeeded, which picks one using
 * the inherited isPopUpShown flag, the counter and the stored rating answer. Closing either one
 * refreshes connectivity, switches the map to offline mode when the offline map file exists, and
 * pops the back stack. A low or high rating stores is_need_ask_rate_app as 1, and a high rating
 * also opens the store page.
 */
package com.beldario.appid1716.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.beldario.appid1716.R;
import com.beldario.appid1716.callbacks.PermissionListener;
import com.beldario.appid1716.callbacks.ProgressListener;
import com.beldario.appid1716.fragment.SetMarkFragment;
import com.beldario.appid1716.fragment.SinglePopUpFragment;

import java.io.File;

public abstract class PopUpBaseActivity extends BaseActivity3 implements ProgressListener,
        PermissionListener {

    private SetMarkFragment setMarkFragment;
    private Fragment popUpFragment;
    private int subActivityCounter;
    private int needAskRateApp;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMarkFragment = SetMarkFragment.newInstance(mapStyle);
        popUpFragment = SinglePopUpFragment.newInstance(mapStyle);
        subActivityCounter = preferences.loadIntPreferences("sub_activity_counter");
        needAskRateApp = preferences.loadIntPreferences("is_need_ask_rate_app");
        // The counter is incremented on every creation. needAskRateApp is read only here, so a
        // rating given on this screen counts from the next screen on.
        subActivityCounter++;
        preferences.saveIntPreferences("sub_activity_counter", subActivityCounter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("PopUpActivity", "onResume");
        // With location permission held, isPopUpShown is set before the delayed check runs, so no
        // popup appears on that resume.
        if (hasUserLocationPermission()) {
            isPopUpShown = true;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showPopUpIfNeeded();
            }
        }, 500);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A popup still visible when the screen pauses is closed as if dismissed without "don't
        // show again".
        if (popUpFragment != null && popUpFragment.isVisible()) {
            onPopUpClosed(false);
        }

    }

    /**
     * Example: with needAskRateApp 0, a counter of 14 (14 % 7 == 0), internet and a ready map open
     * the rating prompt. A counter of 15 falls through to the general popup.
     */
    private void showPopUpIfNeeded() {
        if (isPopUpShown || !isPopUpAllowed()
                || !isScreenReady()) {
            return;
        }
        // Every seventh screen asks for a rating until the user has answered
        if (needAskRateApp == 0
                && subActivityCounter % 7 == 0
                && helper.isInternetAvailable()
                && mapController.isReady()) {
            Log.d("PopUpActivity", "openSetMarkFragment");
            openSetMarkFragment();
            return;
        }
        showPopUpActivity();
    }

    private void showPopUpActivity() {
        Log.d("PopUpActivity", "showPopUpActivity");
        // The general popup needs all of these: DONT_SHOW_POPUP unset, no popup shown yet,
        // internet, offline_map_access 0, and a fragment not already added.
        boolean dontShowPopUp = preferences.loadBooleanPreferences(Constants.DONT_SHOW_POPUP);
        boolean hasInternet = helper.isInternetAvailable();
        int offlineAccess = preferences.loadIntPreferences("offline_map_access");
        if (!dontShowPopUp
                && !isPopUpShown
                && hasInternet
                && offlineAccess == 0
                && popUpFragment != null
                && !popUpFragment.isAdded()) {
            isPopUpShown = true;
            openPopUpFragment();
        }
    }

    private void openSetMarkFragment() {
        firebaseUtil.logEvent("openSetMarkFragment", new Bundle());
        if (setMarkFragment == null || setMarkFragment.isAdded()) {
            return;
        }
        // On IllegalStateException the prompt is handled as answered through onRateLater, which
        // also pops the back stack.
        try {
            // The flag and the map controller's popup state are set before the transaction, so a
            // later showPopUpIfNeeded returns early.
            isPopUpShown = true;
            mapController.setPopUpOpen(true);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.map_frame_container, setMarkFragment);
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.e("PopUpActivity", "" + e.getMessage());
            onRateLater();
        }
    }

    /**
     * Has no null or isAdded check of its own. showPopUpActivity checks both before calling it.
     */
    private void openPopUpFragment() {
        firebaseUtil.logEvent("popup_open", new Bundle());
        mapController.setPopUpOpen(true);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.map_frame_container, popUpFragment);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onPopUpClosed(boolean dontShowAgain) {
        dismissPopUp();
        if (dontShowAgain) {
            // Only a close with "don't show again" is logged here. A back press logs popup_close
            // in onBackPressed.
            firebaseUtil.logEvent("popup_close", new Bundle());
        }
        fragmentManager.popBackStack();
    }

    /**
     * Does the same steps as onRateLater but does not pop the back stack.
     */
    private void dismissPopUp() {
        handleConnectivityChange();
        String file = getOfflineMapPath();
        if (new File(file).exists()) {
            mapController.setOnlineMode(false);
        }
    }

    @Override
    public void onBackPressed() {
        if (popUpFragment != null && popUpFragment.isVisible()) {
            firebaseUtil.logEvent("popup_close", new Bundle());
            dismissPopUp();
        }
        super.onBackPressed();
    }

    @Override
    public void onRateLater() {
        handleConnectivityChange();
        String file = getOfflineMapPath();
        if (new File(file).exists()) {
            mapController.setOnlineMode(false);
        }
        fragmentManager.popBackStack();
    }

    @Override
    public void onLowRating() {
        onRateLater();
        preferences.saveIntPreferences("is_need_ask_rate_app", 1);
        super.onLowRating();
    }

    @Override
    public void onHighRating(String packageName) {
        onRateLater();
        // The flag stops the seventh-screen prompt on later screens. The market: URI opens the
        // store app, and the web address is used when no activity handles it.
        preferences.saveIntPreferences("is_need_ask_rate_app", 1);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + packageName)));
        }
    }

    /**
     * Both close paths refresh connectivity through this method.
     */
    private void handleConnectivityChange() {
        updateConnectivity();
    }
}
