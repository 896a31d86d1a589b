/*
 * Owns the main screen's map: createMapView puts a MapView into the container and sets map, and
 * openMap replaces both with a fresh view carrying the chosen tile source. Every movement, from
 * the buttons or moveTo, reads the viewport into a new MapPosition, changes it and sets it back.
 * Three flags for search, info window and pop-up decide together whether the map buttons show, and
 * isReady joins the pop-up flag with whether content exists. init must run first, as map is null
 * until createMapView runs.
 */
package com.beldario.appid1716.views;

import android.location.Location;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.beldario.appid1716.R;
import com.beldario.appid1716.activities.MapBaseActivity;
import com.beldario.appid1716.helper.Prefs;
import com.beldario.appid1716.layout.MapLayoutViews;
import com.beldario.appid1716.utils.StylesHelper;

import org.oscim.android.MapView;
import org.oscim.core.MapPosition;
import org.oscim.layers.tile.TileLayer;
import org.oscim.map.Map;
import org.oscim.theme.VtmThemes;
import org.oscim.tiling.TileSource;

/**
 * The main screen's map: the map view in the map container, its buttons (+/−, compass, 3D, my
 * position) and what covers it (search, info window, pop-ups). The zoom and position buttons stay
 * visible only while nothing covers the map.
 */
public class MapViewController {
    private static final String TAG = "MapViewController";
    /** Zoom level of the first view of the city, between the map borders from the menu json. */
    private static final int CITY_ZOOM = 12;
    private final MapBaseActivity activity;
    private final MapLayoutViews views;
    private final int titleColour;
    private MapView mapView;
    private Map map;
    /**
     * Null until openMap sets it and again after hideMap; isReady reads it as whether a map file
     * is open.
     */
    private TileLayer baseLayer;
    private Location myLocation;
    private boolean onlineMode;
    private boolean popUpOpen;
    private boolean infoWindowOpen;
    /**
     * updateControls reads all three, so the buttons come back only after the last covering
     * element closes.
     */
    private boolean searchOpen;

    public MapViewController(MapBaseActivity activity, MapLayoutViews views, int titleColour) {
        this.activity = activity;
        this.views = views;
        this.titleColour = titleColour;
    }

    /**
     * Puts a new map view into the map container and centres it on the city (the map borders
     * from the menu json), when they are known.
     */
    public void init() {
        createMapView();
        try {
            double left = Double.parseDouble(Prefs.getLeftBorder());
            double right = Double.parseDouble(Prefs.getRightBorder());
            double bottom = Double.parseDouble(Prefs.getBottomBorder());
            double top = Double.parseDouble(Prefs.getTopBorder());
            // e.g. borders 27.40, 27.75, 53.80, 54.00 centre the map on 53.90, 27.575; any
            // non-numeric or empty border skips centring.
            moveTo((bottom + top) / 2, (left + right) / 2, CITY_ZOOM);
        } catch (NumberFormatException e) {
            Log.d(TAG, "no map borders");
        }
        views.licenseText.setText("© OpenStreetMap contributors");
        // A pop-up counts as open until the fragments over the map are gone again.
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Waits for a fully empty back stack, so popping one of several stacked fragments
                // keeps the controls hidden.
                if (popUpOpen && fragmentManager.getBackStackEntryCount() == 0) {
                    setPopUpOpen(false);
                }
            }
        });
    }

    public void setupViews() {
        // All five buttons share the constructor's title colour as their pressed background.
        views.plusButton.setPressedBackground(titleColour);
        views.minusButton.setPressedBackground(titleColour);
        views.myPositionButton.setPressedBackground(titleColour);
        views.compassButton.setPressedBackground(titleColour);
        views.threeDButton.setPressedBackground(titleColour);
        views.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomBy(1);
            }
        });
        views.minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomBy(-1);
            }
        });
        views.compassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapPosition position = getPosition();
                // Resets only the bearing; centre, zoom and tilt stay.
                position.setBearing(0);
                map.setMapPosition(position);
            }
        });
        views.threeDButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapPosition position = getPosition();
                // Any tilt goes back to flat; a flat map goes to the viewport's largest tilt.
                position.setTilt(position.getTilt() > 0 ? 0 : map.viewport().getMaxTilt());
                map.setMapPosition(position);
            }
        });
        views.myPositionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myLocation == null) {
                    Log.d(TAG, "my position: no location yet");
                    return;
                }
                // Zoom 0 moves the centre only, keeping the current zoom.
                moveTo(myLocation.getLatitude(), myLocation.getLongitude(), 0);
            }
        });
    }

    public Map getMap() {
        return map;
    }

    /**
     * Shows the tile source (the offline map file) on a new map at the current position, in the
     * theme of the map style (vtm's plainer motorider theme for the low style, its default theme
     * for the high one); the old map is destroyed, so callers read getMap() again.
     */
    public void openMap(TileSource tileSource) {
        // Read from the old map before destroy, since the new map would start from its own default
        // position.
        MapPosition position = getPosition();
        map.destroy();
        views.mapContainer.removeView(mapView);
        createMapView();
        map.setMapPosition(position);
        // Kept so hideMap can remove this layer and isReady can see that a file is open.
        baseLayer = map.setBaseMap(tileSource);
        // Any style name other than "low0.10" gets the default theme.
        map.setTheme(StylesHelper.getStyleName().equals("low0.10") ? VtmThemes.MOTORIDER : VtmThemes.DEFAULT);
    }

    /**
     * Centres the map on the point; a zoom of 0 or less keeps the current zoom.
     */
    public void moveTo(double latitude, double longitude, int zoom) {
        MapPosition position = getPosition();
        position.setPosition(latitude, longitude);
        if (zoom > 0) {
            position.setZoomLevel(zoom);
        }
        map.setMapPosition(position);
    }

    /** The last known location, where the my-position button moves the map. */
    public void setMyLocation(Location location) {
        myLocation = location;
    }

    /**
     * Takes the offline map off the screen: the map is left as before a map opens (as when one is
     * refused), its other layers and the controls stay.
     */
    public void hideMap() {
        // Works only after openMap, on the layer it stored; afterwards isReady is true only in
        // online mode.
        map.layers().remove(baseLayer);
        baseLayer.onDetach();
        baseLayer = null;
        // Redraws at once so the removed tiles leave the screen.
        map.updateMap(true);
    }

    /**
     * The map is refused until premium is bought: a message says so while the purchase starts.
     */
    public void showPurchaseOption(final int purchaseId) {
        Log.d(TAG, "showPurchaseOption: " + purchaseId);
        // purchaseId only goes to the log; every id shows the same message.
        Snackbar.make(views.main, activity.getString(R.string.get_full_version), Snackbar.LENGTH_LONG).show();
    }

    public void showMessage(String message) {
        Snackbar.make(views.main, message, Snackbar.LENGTH_LONG).show();
    }

    public void onSearchOpened(boolean showResults) {
        searchOpen = true;
        views.searchResults.setVisibility(showResults ? View.VISIBLE : View.GONE);
        updateControls();
    }

    public void onSearchClosed(boolean showResults) {
        searchOpen = false;
        views.searchResults.setVisibility(showResults ? View.VISIBLE : View.GONE);
        // The no-result text is always hidden on close, whatever showResults says.
        views.noResultText.setVisibility(View.GONE);
        updateControls();
    }

    public void prepareInfoWindow() {
        infoWindowOpen = true;
        updateControls();
    }

    public void releaseInfoWindow() {
        infoWindowOpen = false;
        updateControls();
    }

    public void setPopUpOpen(boolean open) {
        popUpOpen = open;
        updateControls();
    }

    /**
     * Online the map may come from the network; offline it has content only once a map file is
     * open.
     */
    public void setOnlineMode(boolean online) {
        Log.d(TAG, "online mode: " + online);
        onlineMode = online;
    }

    /**
     * True while the map is shown with content (an open map file, or online) and no pop-up
     * covers it.
     */
    public boolean isReady() {
        // e.g. offline with no file open gives false even with nothing covering the map; the
        // search and info window flags play no part.
        return !popUpOpen && (baseLayer != null || onlineMode);
    }

    private void createMapView() {
        mapView = new MapView(activity);
        // Index 0 puts the map below the container's other children, so the buttons stay drawn on
        // top.
        views.mapContainer.addView(mapView, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        map = mapView.map();
    }

    private MapPosition getPosition() {
        MapPosition position = new MapPosition();
        // A fresh copy each time, so changes reach the map only when set back with setMapPosition.
        map.viewport().getMapPosition(position);
        return position;
    }

    private void zoomBy(int delta) {
        MapPosition position = getPosition();
        int zoom = position.getZoomLevel() + delta;
        // Clamped to the viewport's range, so at the top level the plus button sets the same zoom
        // again.
        position.setZoomLevel(Math.max(map.viewport().getMinZoomLevel(),
                Math.min(map.viewport().getMaxZoomLevel(), zoom)));
        map.setMapPosition(position);
    }

    private void updateControls() {
        // Hidden while any one of search, info window or pop-up is open.
        int visibility = searchOpen || infoWindowOpen || popUpOpen ? View.GONE : View.VISIBLE;
        views.bigCirclesLayout.setVisibility(visibility);
        views.compassContainer.setVisibility(visibility);
        views.threeDContainer.setVisibility(visibility);
    }
}
