/*
 * Sets up the main screen's toolbar, navigation drawer and map view, and sends each drawer item to
 * a secondary activity or to a fragment added over the map. onCreate reads its views and the map
 * from the inherited mapController, so the layout and controller must already exist when it runs.
 * openMap checks the file, the file validity and the premium gate in that order. Only then does it
 * hand a vtm tile source to the controller, read the map again and reload the markers. Subclasses
 * supply the search opener and the markers shown.
 */
package com.beldario.appid1716.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.beldario.appid1716.AboutActivity;
import com.beldario.appid1716.R;
import com.beldario.appid1716.binder_module.NewBindActivity;
import com.beldario.appid1716.binder_module.RegionBindActivity;
import com.beldario.appid1716.fragment.CatalogFragment;
import com.beldario.appid1716.fragment.DirectionsFragment;
import com.beldario.appid1716.fragment.ProFragment;
import com.beldario.appid1716.map_module.FavoriteListActivity;
import com.beldario.appid1716.menu.DownloadButton;
import com.beldario.appid1716.preferences.SettingsActivity;

import org.oscim.map.Map;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

import java.io.File;
import java.util.HashMap;

/**
 * The navigation drawer of the main screen and the offline map view. Every drawer item starts a
 * secondary screen or adds a fragment over the map.
 */
public abstract class DrawerMapActivity extends InfoWindowBaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /** Request code of FavoriteListActivity, whose result opens the chosen marker. */
    public static final int FAVORITES_REQUEST = 700;
    /**
     * Read from mapController in onCreate and read again by openMap after a new tile source is
     * opened.
     */
    protected Map mapView;
    protected FrameLayout mapContainer;
    protected DownloadButton downloadButton;
    protected DrawerLayout drawerLayout;
    protected ActionBarDrawerToggle drawerToggle;
    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapContainer = findViewById(R.id.open_gl_map_container);
        mapView = mapController.getMap();
        statusText = findViewById(R.id.open_gl_download_text);
        toolbar = findViewById(R.id.open_gl_toolbar);
        // The toolbar takes the mapStyle color, the same value openDirections passes to the
        // directions drawer.
        toolbar.setBackgroundColor(mapStyle);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState after adding the listener puts the toolbar's drawer icon in step with the
        // drawer's current open or closed state.
        drawerToggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The drawer closes first for every item, including ids that match no branch.
        drawerLayout.closeDrawer(GravityCompat.START);
        int id = item.getItemId();
        if (id == R.id.nav_search) {
            openSearch();
        } else if (id == R.id.nav_catalog) {
            showFragment(CatalogFragment.newInstance());
        } else if (id == R.id.nav_favorites) {
            startActivityForResult(new Intent(this, FavoriteListActivity.class), FAVORITES_REQUEST);
        } else if (id == R.id.nav_directions) {
            openDirections();
        } else if (id == R.id.nav_other_maps) {
            startActivity(new Intent(this, NewBindActivity.class));
        } else if (id == R.id.nav_regions) {
            startActivity(new Intent(this, RegionBindActivity.class));
        } else if (id == R.id.nav_premium) {
            showFragment(ProFragment.newInstance(0));
        } else if (id == R.id.nav_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.nav_about) {
            startActivity(new Intent(this, AboutActivity.class));
        }
        // Always true, so the tapped item is shown as selected even when no branch matched.
        return true;
    }

    /**
     * Adds the fragment over the map; back removes it.
     */
    protected void showFragment(Fragment fragment) {
        // Each call adds rather than replaces, so fragments stack up in map_frame_container and
        // back pops them one at a time. commitAllowingStateLoss lets the call run after the state
        // is saved, but such a transaction is lost if the activity is restored.
        fragmentManager.beginTransaction()
                .add(R.id.map_frame_container, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    protected void openDirections() {
        DirectionsFragment fragment = new DirectionsFragment();
        fragment.setDrawerColor(mapStyle);
        showFragment(fragment);
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the first back press; only a closed drawer lets back reach the
        // fragments and the activity.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Opens the offline map file with vtm's MapFileTileSource, when its files are valid and the
     * premium gate lets it.
     */
    protected void openMap(String path) {
        Log.d("DrawerMapActivity", "openMap: " + path);
        // A missing path or invalid files return early, before the premium gate, so no free try is
        // used and the current map and markers stay as they are.
        if (!new File(path).exists() || !mapFileChecker.checkIsMapFilesValid()) {
            Log.d("DrawerMapActivity", "map files are missing or not valid");
            return;
        }
        // The premium gate: each opening uses one of the free tries.
        if (!canShowMap(getString(R.string.buy_premium_q), 0)) {
            // A refused gate also leaves the current map untouched.
            return;
        }
        // Shown only once the gate has let this map open.
        showTriesLeft();
        MapFileTileSource tileSource = new MapFileTileSource();
        tileSource.setMapFile(path);
        mapController.openMap(tileSource);
        // The controller can hold a different map object after openMap, so the cached field is
        // refreshed before markers are placed on it.
        mapView = mapController.getMap();
        // Markers are reloaded onto the map just opened.
        refreshMarkers();
    }

    /**
     * True when external storage may be written; otherwise asks for it with the given request
     * code and returns false.
     */
    protected boolean checkStoragePermission(int requestCode) {
        // Returns at once, with no prompt, when the permission is already granted; otherwise the
        // caller learns the answer later through the permission result for requestCode.
        if (hasStoragePermission()) {
            return true;
        }
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        return false;
    }

    protected void onStorageGranted() {
        // mkdirs returns false both when the folder already exists and when creation fails, so the
        // logged value alone does not tell which happened.
        File folder = new File(helper.getMobotexFolder());
        Log.d("DrawerMapActivity", "mobotex folder: " + folder.mkdirs());
    }

    protected abstract void openSearch();

    /**
     * The markers currently on the map, keyed by position, each one a column-to-value map.
     */
    abstract SparseArray<HashMap<String, String>> getShownMarkers();
}
