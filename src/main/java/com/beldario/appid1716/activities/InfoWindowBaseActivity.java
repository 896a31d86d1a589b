/*
 * Adds a bottom-sheet InfoWindowFragment, tagged "InfoWindowActivity", over the map and drives it
 * from marker-loading callbacks. showMarkerInfo fills and expands the sheet, then asks the marker
 * loader for the marker and for its description in the stored language. The loader's callbacks are
 * passed on to the fragment, which is looked up by tag each time because it may be missing. The
 * sheet state and marker are saved with the instance state and reopened after a delay. Back closes
 * an open sheet first, and a connectivity receiver lives from onCreate to onDestroy.
 */
package com.beldario.appid1716.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.widget.Toast;

import com.beldario.appid1716.R;
import com.beldario.appid1716.callbacks.AnalyticsSink;
import com.beldario.appid1716.callbacks.RouteListener;
import com.beldario.appid1716.database.UserTable;
import com.beldario.appid1716.fragment.InfoWindowFragment;
import com.beldario.appid1716.helper.LogUtils;
import com.beldario.appid1716.objects.Marker;

import java.util.HashMap;

public abstract class InfoWindowBaseActivity extends PopUpBaseActivity implements AnalyticsSink, RouteListener {

    protected SparseArray<HashMap<String, String>> routeSteps;
    private BroadcastReceiver connectivityReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager has already restored the tagged fragment, so a
        // new one is added only when none is found.
        if (getInfoWindowFragment() == null) {
            LogUtils.debug("InfoWindowActivity", "Create fragment");
            InfoWindowFragment fragment = InfoWindowFragment.newInstance(mapStyle, apiKey, "", timer, serverURL);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.map_frame_container, fragment, "InfoWindowActivity");
            // commitAllowingStateLoss avoids an exception if the state was already saved, at the
            // cost of losing the add on a later restore.
            ft.commitAllowingStateLoss();
        }
        // Each connectivity broadcast only calls updateConnectivity. The receiver is unregistered
        // in onDestroy, so the register and unregister calls must stay paired.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateConnectivity();
            }
        };
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreInfoWindowState(savedInstanceState);
    }

    private void restoreInfoWindowState(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A sheet saved as STATE_HIDDEN is not reopened. Any other saved state reopens the
            // saved marker.
            int state = savedInstanceState.getInt("infowindow_state");
            if (state == BottomSheetBehavior.STATE_HIDDEN) {
                return;

            }
            final InfoWindowFragment infoWindow = getInfoWindowFragment();
            if (infoWindow == null) {
                return;
            }
            // Reopen the saved marker once the map has had time to come back
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The marker is read inside the runnable, from the bundle captured when the
                    // state was restored.
                    Marker marker = (Marker) savedInstanceState.getSerializable("infowindow_marker");
                    openInfoWindow(marker);
                }
            }, 1000);

        }
    }

    private InfoWindowFragment getInfoWindowFragment() {
        return (InfoWindowFragment) fragmentManager.findFragmentByTag("InfoWindowActivity");
    }

    @Override
    public boolean onMarkerName(String name) {
        InfoWindowFragment infoWindow = getInfoWindowFragment();
        if (infoWindow != null) {
            // MarkerLoader passes the marker's name: it is the title, and the route line, which is
            // shown only when it differs. The method returns true whether or not the fragment
            // exists.
            infoWindow.setTitle(name);
            infoWindow.setRoute(name);
        }
        return true;
    }

    /**
     * The map controller is prepared before the fragment is filled with the marker.
     */
    private void openInfoWindow(Marker marker) {
        mapController.prepareInfoWindow();
        showMarkerInfo(marker);
    }

    @Override
    public void onMarkerLoaded() {
        InfoWindowFragment infoWindow = getInfoWindowFragment();
        if (infoWindow != null) {
            infoWindow.onMarkerLoaded();
        }
    }

    /**
     * Returns true even without a fragment, while onDescriptionLoaded and onPictureCached return
     * false in that case.
     */
    @Override
    public boolean onNoDescription() {
        InfoWindowFragment infoWindow = getInfoWindowFragment();
        if (infoWindow != null) {
            infoWindow.onNoDescription();
        }

        return true;
    }

    /**
     * A NullPointerException while building the Marker from the string map is shown as a toast,
     * and nothing opens.
     */
    protected void showMarkerFromMap(HashMap<String, String> map) {
        Marker marker;
        try {
            marker = new Marker(map);
        } catch (NullPointerException e) {
            Toast.makeText(this, "Error. Marker is null.", Toast.LENGTH_LONG).show();
            return;
        }
        openInfoWindow(marker);
    }

    private void showMarkerInfo(Marker marker) {
        // The open event is logged even when no fragment exists and nothing is shown.
        firebaseUtil.logEvent("openInfoWindowFragment", new Bundle());
        InfoWindowFragment infoWindow = getInfoWindowFragment();
        if (infoWindow == null) {
            return;
        }
        // The sheet is disabled while the new marker loads, then expanded. The marker and its
        // description are loaded by the marker's server id, the description in the stored
        // language.
        setInfoWindowEnabled(false);
        infoWindow.setMarker(marker);
        infoWindow.setState(BottomSheetBehavior.STATE_EXPANDED);
        markerLoader.loadMarker(marker.getServerId());
        String lang = helper.getPersistLang();
        LogUtils.debug("InfoWindowActivity", "lang: " + lang);
        markerLoader.loadDescription(marker.getServerId(), lang);
    }

    /**
     * Returns false when no fragment is present to take the steps, and true once they are handed
     * over.
     */
    @Override
    public boolean onDescriptionLoaded(SparseArray<HashMap<String, String>> steps) {
        InfoWindowFragment infoWindow = getInfoWindowFragment();
        if (infoWindow == null) {
            return false;
        }
        infoWindow.setSteps(steps);
        return true;
    }

    @Override
    public boolean onPictureCached(String serverId) {
        InfoWindowFragment infoWindow = getInfoWindowFragment();
        if (infoWindow == null) {
            return false;
        }
        infoWindow.markCached(serverId);
        return true;
    }

    @Override
    public abstract void onInfoWindowHidden();

    /**
     * Only collapsed and expanded count as open. Hidden, dragging and settling return false, and
     * so does a missing fragment.
     */
    protected boolean isInfoWindowOpen() {
        InfoWindowFragment infoWindow = getInfoWindowFragment();
        if (infoWindow == null) {
            return false;
        }
        return infoWindow.getState() == BottomSheetBehavior.STATE_COLLAPSED
                || infoWindow.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    @Override
    public void onEditMarker(Marker marker) {
        Intent intent = new Intent(this, EditPointActivity.class);
        intent.putExtra("marker", marker);
        // Request code 647 links this launch to the matching branch in onActivityResult.
        startActivityForResult(intent, 647);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 647) {
            // A cancelled edit or a missing result changes nothing. On success the new name is
            // written to the UserTable row with a matching server_id, the database is closed, and
            // the sheet title and map markers are refreshed.
            if (resultCode == Activity.RESULT_OK && data != null) {
                InfoWindowFragment infoWindow = getInfoWindowFragment();
                if (infoWindow == null) {
                    return;
                }
                Marker marker = (Marker) data.getSerializableExtra("marker");
                UserTable userTable = new UserTable(this);
                ContentValues values = new ContentValues();
                values.put("name", marker.getName());
                userTable.update(values, "server_id=?", new String[]{marker.getServerId()});
                userTable.closeDatabase();
                infoWindow.setTitle(marker.getName());
                refreshMarkers();
                Toast.makeText(this, "Saved", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onOpen() {
        // Shows the no_internet_connection message through the map controller.
        mapController.showMessage(getString(R.string.no_internet_connection));
    }

    @Override
    public void hideInfoWindow() {
        firebaseUtil.logEvent("hideInfoWindow", new Bundle());
        // The map controller is released before the fragment check, so it is released even when
        // there is no sheet. onInfoWindowHidden, implemented by subclasses, runs last, after the
        // sheet is hidden and cleared.
        mapController.releaseInfoWindow();
        InfoWindowFragment infoWindow = getInfoWindowFragment();
        if (infoWindow == null) {
            return;
        }
        infoWindow.setState(BottomSheetBehavior.STATE_HIDDEN);
        infoWindow.clear();
        onInfoWindowHidden();
    }

    /**
     * Unlike hideInfoWindow, this removes the fragment instead of hiding it, so lookups by tag
     * find nothing once the transaction has run.
     */
    protected void dismissInfoWindow() {
        final InfoWindowFragment infoWindow = getInfoWindowFragment();
        if (infoWindow == null) {
            return;
        }
        if (infoWindow.isAdded()) {
            fragmentManager.beginTransaction().remove(infoWindow).commitAllowingStateLoss();
        }
    }

    private void setInfoWindowEnabled(boolean isEnabled) {
        InfoWindowFragment infoWindow = getInfoWindowFragment();
        if (infoWindow != null) {
            infoWindow.setEnabled(isEnabled);
        }
    }

    @Override
    public void onBackPressed() {
        final InfoWindowFragment infoWindow = getInfoWindowFragment();
        if (infoWindow != null) {
            // An open sheet takes the back press: it is hidden and the activity stays. Otherwise
            // PopUpBaseActivity handles back.
            if (infoWindow.getState() == BottomSheetBehavior.STATE_COLLAPSED
                    || infoWindow.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                hideInfoWindow();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The state and the marker are stored under the keys that restoreInfoWindowState reads.
        // Nothing is saved when there is no fragment.
        super.onSaveInstanceState(outState);
        InfoWindowFragment infoWindow = getInfoWindowFragment();
        if (infoWindow != null) {
            outState.putInt("infowindow_state", infoWindow.getState());
            outState.putSerializable("infowindow_marker", infoWindow.getMarker());
        }
    }
}
