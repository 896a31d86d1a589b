/*
 * Runs the main map screen: toolbar search, markers from the main and user databases, offline
 * route planning with GraphHopper, spoken navigation and the premium flow. Typed text goes from
 * the TextWatcher to search, which merges history, markers and map layers; geocoder addresses are
 * added when they arrive. A tapped result is saved to history and moves the map, opens a marker or
 * selects a layer. Route points and their labels survive rotation in the saved state and feed
 * computeRoute, whose result opens the navigator. A one-second location poll updates the
 * navigator, and marker reloads rebuild one ItemizedLayer on a single background thread, so
 * refreshes finish in call order.
 */
package com.beldario.appid1716.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.arch.lifecycle.Lifecycle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid1716.R;
import com.beldario.appid1716.adapters.HistoryAdapter;
import com.beldario.appid1716.adapters.SearchAdapter;
import com.beldario.appid1716.binder_module.RegionMapLayer;
import com.beldario.appid1716.callbacks.DialogListener;
import com.beldario.appid1716.callbacks.MapEventListener;
import com.beldario.appid1716.callbacks.NavigationCallback;
import com.beldario.appid1716.callbacks.NavigationListener;
import com.beldario.appid1716.callbacks.SettingsListener;
import com.beldario.appid1716.database.DbManager;
import com.beldario.appid1716.database.EasySearchHistoryTable;
import com.beldario.appid1716.database.MapList;
import com.beldario.appid1716.database.MarkersTable;
import com.beldario.appid1716.database.UserTable;
import com.beldario.appid1716.fragment.CatalogFragment;
import com.beldario.appid1716.fragment.DirectionsFragment;
import com.beldario.appid1716.fragment.NavigatorFragment;
import com.beldario.appid1716.fragment.ProFragment;
import com.beldario.appid1716.helper.BingKeys;
import com.beldario.appid1716.helper.MyContextWrapper;
import com.beldario.appid1716.helper.MyPreferencesManager;
import com.beldario.appid1716.helper.Prefs;
import com.beldario.appid1716.helper.Settings;
import com.beldario.appid1716.map_module.FavoriteListActivity;
import com.beldario.appid1716.map_module.GHAsyncTask;
import com.beldario.appid1716.map_module.MapHelper;
import com.beldario.appid1716.map_module.MarkerIconHelper;
import com.beldario.appid1716.map_module.MyLocationManager;
import com.beldario.appid1716.map_module.search.AddressItem;
import com.beldario.appid1716.network.address_search.BingResultParser;
import com.beldario.appid1716.network.address_search.Geocoder;
import com.beldario.appid1716.network.address_search.YandexResultParser;
import com.beldario.appid1716.objects.Marker;
import com.beldario.appid1716.services.DownloadPicsService;
import com.beldario.appid1716.utils.ToolbarSearch;
import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.PathWrapper;
import com.graphhopper.util.DistanceCalcEarth;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.PointList;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The main map screen, the only concrete activity of the chain. It hosts the toolbar search, the
 * catalog, directions, navigator and premium fragments and answers their callbacks.
 */
public class SearchGlActivity extends UserPointActivity implements DialogListener, NavigationListener,
        NavigationCallback, MapEventListener, SettingsListener {
    /**
     * TAG is also passed to Settings.getDbFileName whenever the main database is opened.
     */
    private static final String TAG = "SearchGlActivity";
    /** FavoriteListActivity picking a route point for the "from" or the "to" field. */
    private static final int FAVORITE_FROM_REQUEST = 701;
    /**
     * Distinct from FAVORITES_REQUEST (700), so onActivityResult can tell a route pick from
     * opening a favourite.
     */
    private static final int FAVORITE_TO_REQUEST = 702;
    /** Off-route distance, in metres, past which the navigator offers to reload the route. */
    private static final double NEAR_ROUTE_METERS = 50;
    /**
     * Columns read for info windows, search results and user points; unlike MAP_MARKER_FIELDS, it
     * has no rating column.
     */
    private static final String[] MARKER_FIELDS = {"server_id", "map_id", "name", "address",
            "latitude", "longitude", "icon_url", "more_info_url"};
    /** The main DB's markers as the map shows them: with the rating that picks the gold icon. */
    private static final String[] MAP_MARKER_FIELDS = {"server_id", "map_id", "name", "address",
            "latitude", "longitude", "icon_url", "more_info_url", "ratingPlus"};

    private ToolbarSearch toolbarSearch;
    private EditText searchInput;
    private ListView searchResults;
    private TextView noResultText;
    /**
     * The rows behind the result list, keyed by list position so that a tap's position finds its
     * row. showItems replaces it and showAddresses appends to it.
     */
    private SparseArray<HashMap<String, String>> shownItems = new SparseArray<>();
    private MyLocationManager locationManager;
    /**
     * Created with the activity on the main thread, so locationPoll's map and fragment updates run
     * on the UI thread.
     */
    private final Handler locationHandler = new Handler();
    private TextToSpeech textToSpeech;
    /**
     * Gates speak; showRoute sets it to true for each new route and onAbort sets it to false.
     */
    private boolean speaking = false;
    /**
     * When true, the one-second poll recentres the map on each fix; the compass and the navigator
     * toggle it, and stopNavigation clears it.
     */
    private boolean following = false;
    /** The catalog's map layer whose markers are shown; null shows every marker. */
    private String selectedMapId;
    /**
     * Everything placed by the last refreshMarkers call: the filtered main-DB rows followed by the
     * user's points.
     */
    private SparseArray<HashMap<String, String>> markers = new SparseArray<>();
    /** Route points as {latitude, longitude}; null until chosen. */
    private double[] routeFrom;
    private double[] routeTo;
    /** The names the form shows for the route points. */
    private String fromLabel;
    private String toLabel;
    /**
     * Which route field the next onPlaceSelected fills; every pick path sets it before calling
     * onPlaceSelected.
     */
    private boolean fillingFrom = false;
    private DirectionsFragment directionsFragment;
    private NavigatorFragment navigatorFragment;
    /**
     * Loaded on the first route from the offline map's graph folder and reused for later routes.
     */
    private GraphHopper hopper;
    /**
     * The current route, carried across rotation by onRetainCustomNonConfigurationInstance; null
     * when there is none.
     */
    private PathWrapper route;
    private RegionMapLayer regionLayer;
    /** True while the system's onStart runs. */
    private boolean starting = false;
    /** Builds the marker icons off the main thread, one refresh after another. */
    private static final ExecutorService MARKER_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Created on the first placement and again whenever the controller returns a different map
     * object.
     */
    private ItemizedLayer markerLayer;

    /** A tap on a marker on the map opens it. */
    private final ItemizedLayer.OnItemGestureListener<MarkerInterface> markerTap =
            new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                @Override
                public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                    // The item's uid is the marker's server_id, set in placeMarkers.
                    openMarker((String) ((MarkerItem) item).getUid());
                    return true;
                }

                @Override
                public boolean onItemLongPress(int index, MarkerInterface item) {
                    // Returning false leaves long presses unhandled, so they pass on to the map.
                    return false;
                }
            };

    private final Runnable locationPoll = new Runnable() {
        @Override
        public void run() {
            // Stores the latest fix, moves the my-location marker, recentres the map when
            // following and feeds an attached navigator. A null fix changes nothing, but the poll
            // still reschedules itself.
            Location location = locationManager.getLocation();
            if (location != null) {
                currentLocation = location;
                mapController.setMyLocation(location);
                if (following) {
                    mapController.moveTo(location.getLatitude(), location.getLongitude(), 0);
                }
                if (navigatorFragment != null && navigatorFragment.isAdded()) {
                    navigatorFragment.updateLocation(location);
                }
            }
            // Runs again one second later; onPause removes the pending run, and that is the only
            // thing that stops the loop.
            locationHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // preferences is created here because attachBaseContext runs before onCreate, and the
        // chosen language must be known before the context is wrapped.
        preferences = new MyPreferencesManager(newBase);
        String lang = preferences.loadStringPreferences("user_lang_pref");
        // An empty stored language keeps the system locale.
        if (!lang.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(newBase, lang));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Purchase and download callbacks go to billingListener, whose back action never finishes
        // the screen.
        mapDownloader.setListener(billingListener);
        locationManager = new MyLocationManager(this, "");
        searchInput = findViewById(R.id.open_gl_search_input);
        // The result list and the empty-result text come from the shared layout views, so
        // ToolbarSearch and this class work on the same widgets.
        searchResults = mapLayoutViews.searchResults;
        noResultText = mapLayoutViews.noResultText;
        toolbarSearch = new ToolbarSearch(this, toolbar,
                (LinearLayout) findViewById(R.id.open_gl_search_bar), searchInput,
                (ImageView) findViewById(R.id.open_gl_search_clear),
                (ProgressBar) findViewById(R.id.open_gl_search_progress),
                drawerLayout, drawerToggle, searchResults, noResultText, mapController);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Searches only while isSearchEnabled is false, the state in which back closes the
                // search (see onBackPressed); text changed in the other state is ignored.
                if (!toolbarSearch.isSearchEnabled()) {
                    search(s.toString().trim());
                }
            }
        });
        searchResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Looks up the row by list position; a position with no row gives null, which
                // openSearchItem ignores.
                openSearchItem(shownItems.get(position));
            }
        });
        // Added before the first marker refresh; openMap adds it again for a new map.
        addRegionLayer();
        mapLayoutViews.circleButton.setOnClickListener(v -> onSave());
        // Starts the asynchronous marker load; the markers appear once the background icon work
        // finishes.
        refreshMarkers();
        // The start screen asks for the offline map ("map_trigger"): a downloaded one opens.
        if ("offline_map".equals(getIntent().getStringExtra("map_trigger")) && hasStoragePermission()
                && isOfflineMapDownloaded()) {
            // Reached only with the offline trigger, storage permission and a downloaded map all
            // present; otherwise no offline map is opened here.
            openMap(getOfflineMapPath());
        }
        // Coordinates passed in the intent are applied once and then cleared.
        if (hasCoordinates()) {
            mapController.moveTo(latitude, longitude, zoom);
            clearIntentExtras();
        }
        if (savedInstanceState != null) {
            // After a rotation: the route points, the route itself and the restored fragments.
            routeFrom = savedInstanceState.getDoubleArray("route_from");
            routeTo = savedInstanceState.getDoubleArray("route_to");
            fromLabel = savedInstanceState.getString("from_label");
            toLabel = savedInstanceState.getString("to_label");
            // The route comes from the retained non-configuration object, not from the bundle, so
            // it is null after the process has been restarted.
            route = (PathWrapper) getLastCustomNonConfigurationInstance();
            // Recreates the speech engine when a route was speaking before the rotation.
            setSpeaking(savedInstanceState.getBoolean("speaking"));
            // The fragment manager restores the fragments itself; only the references to them are
            // found again here.
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment instanceof DirectionsFragment) directionsFragment = (DirectionsFragment) fragment;
                if (fragment instanceof NavigatorFragment) navigatorFragment = (NavigatorFragment) fragment;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null arrays and labels are stored as null and read back as null in onCreate.
        outState.putDoubleArray("route_from", routeFrom);
        outState.putDoubleArray("route_to", routeTo);
        outState.putString("from_label", fromLabel);
        outState.putString("to_label", toLabel);
        outState.putBoolean("speaking", speaking);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Handed back to the next instance in onCreate; a process restart loses it.
        return route;
    }

    @Override
    protected void openMap(String path) {
        super.openMap(path);
        // A map from openMap may not hold the region layer yet, so addRegionLayer checks and adds
        // it again.
        addRegionLayer();
    }

    /** Taps outside the map's borders offer the region there; a new map gets the layer again. */
    private void addRegionLayer() {
        // The existing layer is reused only while the current map still holds it; after a map
        // swap, a new layer is built for the new map.
        if (regionLayer == null || !mapView.layers().contains(regionLayer)) {
            regionLayer = new RegionMapLayer(mapView, this, binderModule);
            mapView.layers().add(regionLayer);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_menu, menu);
        toolbarSearch.setMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_bar_search) {
            openSearch();
            return true;
        }
        // The drawer toggle handles the home button before the superclass sees the item.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void openSearch() {
        toolbarSearch.toggleSearch(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The poll runs once right away, then every second until onPause.
        locationManager.startPeriodicUpdates();
        locationHandler.post(locationPoll);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopped in the reverse order of onResume.
        locationHandler.removeCallbacks(locationPoll);
        locationManager.stopPeriodicUpdates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        locationManager.disconnectClient();
        if (textToSpeech != null) {
            // The engine exists only after a route has started speaking.
            textToSpeech.shutdown();
        }
    }

    @Override
    public void onBackPressed() {
        // While isSearchEnabled is false the search is open, so back closes it instead of closing
        // the drawer or popping fragments.
        if (!toolbarSearch.isSearchEnabled()) {
            toolbarSearch.toggleSearch(false);
            return;
        }
        super.onBackPressed();
    }

    @Override
    SparseArray<HashMap<String, String>> getShownMarkers() {
        return markers;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and empty results change nothing.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // Missing coordinates read as 0.
        double lat = data.getDoubleExtra("latitude", 0);
        double lng = data.getDoubleExtra("longitude", 0);
        String name = data.getStringExtra("name");
        if (requestCode == FAVORITE_FROM_REQUEST || requestCode == FAVORITE_TO_REQUEST) {
            // The request code, not the list, decides which route field gets the favourite.
            fillingFrom = requestCode == FAVORITE_FROM_REQUEST;
            onPlaceSelected(lat, lng, name);
        } else if (requestCode == FAVORITES_REQUEST) {
            mapController.moveTo(lat, lng, 0);
            // The favourite list returns the marker's server id under "search_server_id".
            openMarker(data.getStringExtra("search_server_id"));
        }
    }

    // ---- markers ----

    private DbManager markersTable() {
        // Opens a new connection on each call; every caller closes it when done.
        return new MarkersTable(this, new Settings().getDbFileName(this, TAG));
    }

    /**
     * Reloads the main DB's markers (only the selected catalog layer's, when one is chosen) and
     * the user's points.
     */
    @Override
    protected void refreshMarkers() {
        DbManager table = markersTable();
        // Example: with selectedMapId "7", only rows whose map_id is 7 are read.
        SparseArray<HashMap<String, String>> rows = selectedMapId == null
                ? table.select(MAP_MARKER_FIELDS)
                : table.select(MAP_MARKER_FIELDS, "map_id=?", new String[]{selectedMapId});
        table.closeDatabase();
        DbManager userTable = new UserTable(this);
        SparseArray<HashMap<String, String>> userRows = userTable.select(MARKER_FIELDS,
                "user_point=? AND app_id=?", new String[]{"1", appId});
        userTable.closeDatabase();
        // User points take keys that continue from rows.size(); with 3 main rows, they go to 3, 4
        // and so on.
        for (int i = 0; i < userRows.size(); i++) {
            rows.put(rows.size(), userRows.valueAt(i));
        }
        // Replaced before placement, so getShownMarkers matches the rows being drawn.
        markers = rows;
        Log.d(TAG, "markers: " + markers.size());
        placeMarkers(rows);
    }

    /**
     * Puts the markers on the map with MarkerIconHelper's icons; DownloadPicsService fetches the
     * pictures of those that have an icon, for the next time.
     */
    private void placeMarkers(final SparseArray<HashMap<String, String>> rows) {
        ArrayList<String> pictures = new ArrayList<>();
        // rows.get(i) relies on keys running from 0 to size-1, which refreshMarkers keeps.
        for (int i = 0; i < rows.size(); i++) {
            if (!TextUtils.isEmpty(rows.get(i).get("icon_url"))) pictures.add(rows.get(i).get("server_id"));
        }
        // The service is started even when the list is empty.
        startService(new Intent(this, DownloadPicsService.class).putStringArrayListExtra("server_ids", pictures));
        final MarkerIconHelper iconHelper = new MarkerIconHelper(this, appId);
        // Icons are built off the main thread. MARKER_EXECUTOR has a single thread, so a later
        // refresh waits for an earlier one and the last call's markers are placed last.
        new AsyncTask<Void, Void, List<MarkerInterface>>() {
            @Override
            protected List<MarkerInterface> doInBackground(Void... params) {
                List<MarkerInterface> items = new ArrayList<>();
                for (int i = 0; i < rows.size(); i++) {
                    HashMap<String, String> row = rows.get(i);
                    MarkerItem item = new MarkerItem(row.get("server_id"), row.get("name"), "", new GeoPoint(
                            MapHelper.getLatitudeFromHashMap(row), MapHelper.getLongitudeFromHashMap(row)));
                    // The bitmap's bottom centre sits on the point, so the bottom of the icon
                    // marks the spot.
                    item.setMarker(new MarkerSymbol(new AndroidBitmap(iconHelper.getBitmapIconForAttractions(row, true)),
                            MarkerSymbol.HotspotPlace.BOTTOM_CENTER));
                    items.add(item);
                }
                return items;
            }

            @Override
            protected void onPostExecute(List<MarkerInterface> items) {
                // The map is read again after the background work, since openMap may have swapped
                // it in the meantime.
                Map map = mapController.getMap();
                if (markerLayer == null || markerLayer.map() != map) {
                    markerLayer = new ItemizedLayer(map, new ArrayList<MarkerInterface>(), (MarkerSymbol) null, markerTap);
                    map.layers().add(markerLayer);
                }
                // Old items are removed first, so a refresh replaces the markers instead of adding
                // to them.
                markerLayer.removeAllItems(false);
                markerLayer.addItems(items);
                map.updateMap(true);
            }
        }.executeOnExecutor(MARKER_EXECUTOR);
    }

    /**
     * Opens the info window of the marker with this server id, from the main DB or the user's
     * points.
     */
    private void openMarker(String serverId) {
        // Null ids are ignored.
        if (serverId == null) return;
        // The main database is searched first, so an id present in both tables opens the main
        // database's row.
        DbManager[] tables = {markersTable(), new UserTable(this)};
        for (DbManager table : tables) {
            SparseArray<HashMap<String, String>> rows = table.select(MARKER_FIELDS, "server_id=?",
                    new String[]{serverId});
            // Each table is closed right after its query, before any row is used.
            table.closeDatabase();
            if (rows.size() > 0) {
                showMarkerFromMap(rows.get(0));
                return;
            }
        }
    }

    @Override
    public void onInfoWindowHidden() {
        mapController.releaseInfoWindow();
    }

    // ---- search (SettingsListener) ----

    private void search(String query) {
        // An empty query shows the history instead of searching.
        if (query.isEmpty()) {
            showHistory();
            return;
        }
        // The query is wrapped for a substring LIKE match: "cafe" becomes "%cafe%".
        String[] like = {"%" + query + "%"};
        SparseArray<HashMap<String, String>> rows = new SparseArray<>();
        DbManager history = new EasySearchHistoryTable(this);
        history.createTableIfNotExists();
        // History rows come first, newest first, marked is_history "1", and keep their own map_id.
        addSearchRows(rows, history.select(null, "name LIKE ?", like, "_id DESC"), "1", null);
        history.closeDatabase();
        DbManager table = markersTable();
        // At most 50 marker rows, sorted by name; mapId "" marks them as places, so tapping one
        // does not select a layer.
        addSearchRows(rows, table.select(MARKER_FIELDS, "name LIKE ?", like, null, null, "name", "50"), "0", "");
        table.closeDatabase();
        // Map layers: a layer's row keeps its map_id and every map_name_<lang>, as the catalog's
        // history reads them.
        String nameColumn = "map_name_" + helper.getPersistLang();
        DbManager layers = new MapList(this, new Settings().getDbFileName(this, TAG));
        // Example: with the language "de", the filter and the sort use map_name_de, aliased to
        // name for the adapter; layer rows keep their map_id, so a tap selects that layer.
        addSearchRows(rows, layers.select(new String[]{"*", nameColumn + " AS name"}, nameColumn + " LIKE ?",
                like, nameColumn), "0", null);
        layers.closeDatabase();
        // Local results show at once; geocoder addresses are appended later.
        showItems(rows, new SearchAdapter(this, rows, currentLocation));
        noResultText.setVisibility(rows.size() == 0 ? View.VISIBLE : View.GONE);
        if (helper.isInternetAvailable()) {
            // Runs on every text change while online; stale answers are dropped in showAddresses.
            geocode(query);
        }
    }

    /**
     * Appends the rows in the form SearchAdapter reads: "is_history" set, no null name, address
     * or map_id; a non-null mapId replaces the row's own (a place has "").
     */
    private static void addSearchRows(SparseArray<HashMap<String, String>> rows,
                                      SparseArray<HashMap<String, String>> found, String isHistory, String mapId) {
        // Rows are taken with valueAt and renumbered from rows.size(), so the keys in found do not
        // matter.
        for (int i = 0; i < found.size(); i++) {
            HashMap<String, String> row = found.valueAt(i);
            // The row map itself is changed and kept in rows.
            row.put("is_history", isHistory);
            if (mapId != null) row.put("map_id", mapId);
            for (String key : new String[]{"name", "address", "map_id"}) {
                if (row.get(key) == null) row.put(key, "");
            }
            rows.put(rows.size(), row);
        }
    }

    /**
     * Asks the address geocoder (Yandex for Russian, Bing otherwise); its answer joins the
     * results in showAddresses.
     */
    private void geocode(final String query) {
        // The service follows the saved app language, not the device locale.
        boolean russian = "ru".equals(helper.getPersistLang());
        Geocoder geocoder = new RestAdapter.Builder().setEndpoint(russian ? Geocoder.YANDEX_URL : Geocoder.BING_URL)
                .build().create(Geocoder.class);
        Callback<Response> callback = new Callback<Response>() {
            @Override
            public void success(Response response, Response raw) {
                showAddresses(query, response);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d(TAG, "geocoder: " + error.getMessage());
                toolbarSearch.setProgressVisibility(View.GONE);
            }
        };
        // The spinner is hidden again by showAddresses or on failure.
        toolbarSearch.setProgressVisibility(View.VISIBLE);
        if (russian) {
            geocoder.yandex(query, "json", callback);
        } else {
            geocoder.bing(query, BingKeys.getKey(), callback);
        }
    }

    /**
     * The geocoder's answer to the query: its addresses on the map join the results, while the
     * query is still the one typed.
     */
    void showAddresses(String query, Response response) {
        // The spinner is hidden even when the answer is dropped below.
        toolbarSearch.setProgressVisibility(View.GONE);
        ArrayList<AddressItem> addresses = null;
        try {
            String body = new com.beldario.appid1716.network.Helper().getMyBodyString(response);
            addresses = "ru".equals(helper.getPersistLang()) ? new YandexResultParser().parseYandexAddress(body)
                    : new BingResultParser().parseBingAddress(body);
        } catch (IOException e) {
            Log.d(TAG, "geocoder body: " + e.getMessage());
        }
        // The answer is dropped when parsing failed, when the search is no longer open, or when
        // the text changed since the request. Typing "ca" then "caf" keeps only the answer for
        // "caf".
        if (addresses == null || toolbarSearch.isSearchEnabled()
                || !query.equals(searchInput.getText().toString().trim())) {
            return;
        }
        // shownItems is the same SparseArray the adapter was given, so appending here and then
        // notifying the adapter shows the addresses.
        for (AddressItem address : addresses) {
            HashMap<String, String> row = new HashMap<>();
            row.put("is_history", "0");
            // Empty map_id and no server_id: a tap on an address only moves the map.
            row.put("map_id", "");
            row.put("name", address.getAddress());
            row.put("address", address.getAddress());
            row.put("latitude", String.valueOf(address.getLatitude()));
            row.put("longitude", String.valueOf(address.getLongitude()));
            shownItems.put(shownItems.size(), row);
        }
        ((BaseAdapter) searchResults.getAdapter()).notifyDataSetChanged();
        noResultText.setVisibility(shownItems.size() == 0 ? View.VISIBLE : View.GONE);
    }

    private void showHistory() {
        DbManager history = new EasySearchHistoryTable(this);
        history.createTableIfNotExists();
        // History is listed newest first.
        SparseArray<HashMap<String, String>> rows = history.select(EasySearchHistoryTable.ALL_COLUMNS, "_id DESC");
        history.closeDatabase();
        showItems(rows, new HistoryAdapter(this, rows));
        // History never shows the empty-result text.
        noResultText.setVisibility(View.GONE);
    }

    private void showItems(SparseArray<HashMap<String, String>> rows, android.widget.ListAdapter adapter) {
        // shownItems and the adapter share the rows, so list positions map straight to rows.
        shownItems = rows;
        searchResults.setAdapter(adapter);
        searchResults.setVisibility(View.VISIBLE);
    }

    /**
     * A tap on a result: stored in the history, then the marker opens or the map moves to the
     * address.
     */
    private void openSearchItem(HashMap<String, String> item) {
        if (item == null) return;
        ContentValues values = new ContentValues();
        // Only the history table's own columns are copied, and _id is left to the database.
        for (String column : EasySearchHistoryTable.ALL_COLUMNS) {
            if (!column.equals("_id") && item.containsKey(column)) {
                values.put(column, item.get(column));
            }
        }
        DbManager history = new EasySearchHistoryTable(this);
        history.createTableIfNotExists();
        history.insert(values);
        history.closeDatabase();
        // The search closes before the map moves.
        toolbarSearch.toggleSearch(false);
        String serverId = item.get("server_id");
        try {
            // Missing or malformed coordinates only skip the move; the marker and layer steps
            // still run.
            mapController.moveTo(Double.parseDouble(item.get("latitude")),
                    Double.parseDouble(item.get("longitude")), 0);
        } catch (NullPointerException | NumberFormatException e) {
            Log.d(TAG, "no coordinates: " + item);
        }
        // Geocoder rows have no server_id and place rows from history may have none, so nothing
        // opens for them.
        if (serverId != null && !serverId.isEmpty()) {
            openMarker(serverId);
        }
        String mapId = item.get("map_id");
        // Marker rows carry "" here, so only rows with a real map_id select a layer and set the
        // title.
        if (mapId != null && !mapId.isEmpty()) {
            onMapSelected(mapId);
            showMapTitle(true, item.get("name"));
        }
    }

    @Override
    public void onDefault() {
        noResultText.setVisibility(View.GONE);
    }

    @Override
    public void onEnabled(boolean value) {
        mapController.setPopUpOpen(!value);
    }

    @Override
    public void onSearchShown() {
        showHistory();
    }

    @Override
    public void onSearchCleared() {
        showHistory();
    }

    @Override
    public void onVisible(boolean value) {
        // Hiding the search also closes it.
        if (!value) {
            toolbarSearch.toggleSearch(false);
        }
    }

    @Override
    public void onSearchEvent(String event) {
        sendFirebaseEvent(event);
    }

    @Override
    public void onMenu() {
        invalidateOptionsMenu();
    }

    // ---- catalog (DialogListener) ----

    @Override
    public void onPlacePicked(String latitude, String longitude, String name, boolean forFrom) {
        // Pick mode: the history row's latitude, longitude and name for the "from" (checked) or
        // "to" field.
        fragmentManager.popBackStack();
        fillingFrom = forFrom;
        try {
            // Bad coordinates leave both route fields unchanged and show a toast.
            onPlaceSelected(Double.parseDouble(latitude), Double.parseDouble(longitude), name);
        } catch (NullPointerException | NumberFormatException e) {
            Toast.makeText(this, "Error. Coordinates are empty.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCatalogItemClicked() {
        sendFirebaseEvent("catalog_item");
    }

    @Override
    public void onCatalogItemOpening() {
        // The info window is hidden before a catalog item opens over it.
        hideInfoWindow();
    }

    @Override
    public void closeCatalog() {
        fragmentManager.popBackStack();
    }

    @Override
    public void clearSelectedMap() {
        // null shows every marker again.
        onMapSelected(null);
        showMapTitle(false, null);
    }

    @Override
    public void showMapTitle(boolean shown, String mapName) {
        // The title falls back to the app name when no layer is selected.
        getSupportActionBar().setTitle(shown ? mapName : getString(R.string.app_name));
    }

    @Override
    public void onMapSelected(String mapId) {
        selectedMapId = mapId;
        // Each selection reloads the markers from the database.
        refreshMarkers();
    }

    @Override
    public void onMarkerPicked(String serverId) {
        openMarker(serverId);
    }

    // ---- directions (NavigationListener) ----

    @Override
    protected void openDirections() {
        // Keeps a reference, unlike the superclass version, so route picks can fill the form.
        directionsFragment = new DirectionsFragment();
        directionsFragment.setDrawerColor(mapStyle);
        showFragment(directionsFragment);
    }

    @Override
    public void onPlaceSelected(double lat, double lng, String label) {
        // Picks made with no form are dropped; directionsFragment is set only by openDirections or
        // by the restore in onCreate.
        if (directionsFragment == null) return;
        if (fillingFrom) {
            // A new array is made on each pick, so an array that was swapped or saved is never
            // changed in place.
            routeFrom = new double[]{lat, lng};
            fromLabel = label;
            directionsFragment.setFromLabel(label);
        } else {
            routeTo = new double[]{lat, lng};
            toLabel = label;
            directionsFragment.setToLabel(label);
        }
    }

    @Override
    public void onCompassChanged(boolean value) {
        following = value;
    }

    @Override
    public void onPickFromSearch(boolean forFrom) {
        // "search": the search history in pick mode.
        CatalogFragment fragment = CatalogFragment.newInstance();
        fragment.setPickMode(true);
        fragment.setReturnResult(forFrom);
        showFragment(fragment);
    }

    @Override
    public void onPickMyLocation(boolean forFrom) {
        // "my location".
        fillingFrom = forFrom;
        if (currentLocation == null) {
            Toast.makeText(this, "Error. Location is empty.", Toast.LENGTH_SHORT).show();
            return;
        }
        onPlaceSelected(currentLocation.getLatitude(), currentLocation.getLongitude(),
                getString(R.string.routing_my_location));
    }

    @Override
    public void onPickFavorite(boolean forFrom) {
        // "favourite".
        startActivityForResult(new Intent(this, FavoriteListActivity.class),
                forFrom ? FAVORITE_FROM_REQUEST : FAVORITE_TO_REQUEST);
    }

    @Override
    public void onSwapPoints() {
        // Points and labels swap together, so each label stays with its point.
        double[] from = routeFrom;
        routeFrom = routeTo;
        routeTo = from;
        String label = fromLabel;
        fromLabel = toLabel;
        toLabel = label;
        // A side that became null shows its placeholder text again instead of the other side's
        // label.
        directionsFragment.setFromLabel(routeFrom == null ? getString(R.string.route_from) : fromLabel);
        directionsFragment.setToLabel(routeTo == null ? getString(R.string.route_to) : toLabel);
    }

    @Override
    public void onSheetHidden() {
        mapController.setPopUpOpen(false);
    }

    /**
     * The directions form calls onStart and onStop through its listener interface while the
     * screen is resumed, or while the system's onStart makes the restored form's views; the
     * system calls them at other times.
     */
    private boolean isCalledByFragment() {
        return starting || getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    /**
     * A new directions form shows the route points chosen before.
     */
    @Override
    public void onStart() {
        // Outside those times this is the system's call, which must reach super.onStart or Android
        // throws. The starting flag is true only during super.onStart, so form calls made then
        // take the form branch.
        if (!isCalledByFragment()) {
            starting = true;
            super.onStart();
            starting = false;
            return;
        }
        // Form branch: directionsFragment must already be set, as openDirections does before the
        // form is shown. A side with no point keeps the form's default text.
        if (routeFrom != null) directionsFragment.setFromLabel(fromLabel);
        if (routeTo != null) directionsFragment.setToLabel(toLabel);
    }

    /**
     * A new directions form without a starting point starts from the user's location.
     */
    @Override
    public void onStop() {
        if (!isCalledByFragment()) {
            // The system's onStop must reach super, or Android throws.
            super.onStop();
            return;
        }
        // Only when no starting point is set and a fix has arrived.
        if (routeFrom == null && currentLocation != null) {
            onPickMyLocation(true);
        }
    }

    @Override
    public void onDrawerClosed() {
        // The directions drawer closed: the form goes away.
        fragmentManager.popBackStack();
    }

    /**
     * "Generate": computes the route when both points are set. True keeps the form open.
     */
    @Override
    public boolean onGenerate() {
        if (routeFrom == null || routeTo == null) {
            Toast.makeText(this, getString(R.string.trip_planner), Toast.LENGTH_SHORT).show();
            // True keeps the form open, so the missing point can still be chosen.
            return true;
        }
        computeRoute(routeFrom, routeTo);
        return false;
    }

    private void computeRoute(final double[] from, final double[] to) {
        // The graph is read from the offline map's name plus "-gh/" inside the mobotex folder.
        final String graphFolder = helper.getMobotexFolder() + getOfflineMapName() + "-gh/";
        // Read when the task starts, so a settings change applies to the next route.
        final boolean foot = Prefs.isRouteTypeFoot();
        new GHAsyncTask<Void, Void, PathWrapper>() {
            @Override
            protected PathWrapper safeDoInBackground(Void... args) throws Exception {
                // hopper is set only after a successful load, so a failed load is tried again on
                // the next route.
                if (hopper == null) {
                    GraphHopper graphHopper = new GraphHopper().forMobile();
                    if (!graphHopper.load(graphFolder)) {
                        // Thrown errors are read back in onPostExecute through hasError and
                        // getErrorMessage.
                        throw new IllegalStateException("No routing data in " + graphFolder);
                    }
                    hopper = graphHopper;
                }
                // Points are {latitude, longitude}, so from[0] and from[1] are the start's
                // latitude and longitude. The vehicle is "foot" or "car" from the setting, and
                // instructions use the device locale.
                GHResponse response = hopper.route(new GHRequest(from[0], from[1], to[0], to[1])
                        .setVehicle(foot ? "foot" : "car").setLocale(Locale.getDefault()));
                if (response.hasErrors()) {
                    // Only the first error's message is shown.
                    throw new IllegalStateException(response.getErrors().get(0).getMessage());
                }
                return response.getBest();
            }

            @Override
            protected void onPostExecute(PathWrapper path) {
                // On error, the message shows in a long toast and the previous route stays.
                if (hasError()) {
                    Toast.makeText(SearchGlActivity.this, getErrorMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                showRoute(path);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A new route speaks its hints until cancelled. The navigator stays off the back stack: the
     * closing directions form pops its own entry, and cancel/close remove the navigator.
     */
    private void showRoute(PathWrapper path) {
        route = path;
        // Every new route turns speech on, even after an earlier abort.
        setSpeaking(true);
        // Any navigator still attached is removed first, so only one is ever added.
        if (navigatorFragment != null && navigatorFragment.isAdded()) {
            fragmentManager.beginTransaction().remove(navigatorFragment).commitAllowingStateLoss();
        }
        // The distance is passed in kilometres: 12500 m gives 12.5.
        navigatorFragment = NavigatorFragment.newInstance(path.getDistance() / 1000, mapStyle, 0);
        fragmentManager.beginTransaction().add(R.id.map_frame_container, navigatorFragment)
                .commitAllowingStateLoss();
    }

    // ---- navigator (NavigationCallback) ----

    @Override
    public void speak(String message) {
        // Silent unless both the speaking flag and the turn setting are on; QUEUE_FLUSH drops any
        // hint still being spoken.
        if (!speaking || !Prefs.isTurnEnabled()) return;
        textToSpeech.speak(message, TextToSpeech.QUEUE_FLUSH, null, "navigator");
    }

    /**
     * True while the location is within NEAR_ROUTE_METERS of a segment of the route.
     */
    @Override
    public boolean isNearRoute(Location loc) {
        if (route == null || loc == null) return false;
        DistanceCalcEarth calc = new DistanceCalcEarth();
        PointList points = route.getPoints();
        double lat = loc.getLatitude();
        double lon = loc.getLongitude();
        // For each point, checks the straight-line distance to it, then the perpendicular distance
        // to the segment ending at it when the foot of that perpendicular falls inside the
        // segment. Example: 30 m beside the middle of a straight 1 km segment counts as near,
        // though both ends are about 500 m away.
        for (int i = 0; i < points.size(); i++) {
            if (calc.calcDist(lat, lon, points.getLat(i), points.getLon(i)) < NEAR_ROUTE_METERS) {
                return true;
            }
            if (i > 0 && calc.validEdgeDistance(lat, lon, points.getLat(i - 1), points.getLon(i - 1),
                    points.getLat(i), points.getLon(i))
                    && calc.calcDenormalizedDist(calc.calcNormalizedEdgeDistance(lat, lon,
                    points.getLat(i - 1), points.getLon(i - 1), points.getLat(i), points.getLon(i)))
                    < NEAR_ROUTE_METERS) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setSpeaking(boolean value) {
        speaking = value;
        // The engine is created once, on first use, and kept until onDestroy; false only mutes it.
        if (value && textToSpeech == null) {
            textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    Log.d(TAG, "text to speech: " + status);
                }
            });
        }
    }

    @Override
    public void setFollowing(boolean value) {
        following = value;
    }

    /**
     * Ends the navigation: the navigator closes and the route is dropped.
     */
    @Override
    public void stopNavigation() {
        // speaking is left as it is; onAbort turns it off separately.
        following = false;
        route = null;
        if (navigatorFragment != null && navigatorFragment.isAdded()) {
            fragmentManager.beginTransaction().remove(navigatorFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Reload: the route to the same destination again, from the current location.
     */
    @Override
    public boolean rerouteFromLocation() {
        // False when there is no destination or no fix, and then the route stays unchanged.
        if (routeTo == null || currentLocation == null) return false;
        routeFrom = new double[]{currentLocation.getLatitude(), currentLocation.getLongitude()};
        // The old start point is replaced, so a later swap uses the current location.
        fromLabel = getString(R.string.routing_my_location);
        computeRoute(routeFrom, routeTo);
        return true;
    }

    @Override
    public InstructionList getInstructions() {
        return route == null ? null : route.getInstructions();
    }

    @Override
    public Location getLocation() {
        return currentLocation;
    }

    // ---- premium (MapEventListener, ProgressListener) ----

    @Override
    public void onIndexSelected(int index) {
        // The chosen index is passed straight to startMapDownload.
        startMapDownload(index);
    }

    @Override
    public void onAvoidToll() {
        // Pops only when the fragment found in the map container is the premium screen.
        Fragment pro = fragmentManager.findFragmentById(R.id.map_frame_container);
        if (pro instanceof ProFragment) {
            fragmentManager.popBackStack();
        }
    }

    @Override
    public void onAvoidFerry() {
        // Premium: no more ads or promo over the map.
        mapLayoutViews.adContainer.setVisibility(View.GONE);
    }

    @Override
    public void onReset() {
        refreshMarkers();
    }

    /**
     * Posted: the promo's premium entry pops the back stack once more right after this call.
     */
    @Override
    public void onProgress(final int position) {
        // Adding the screen at once would let the caller's pop remove it again; the post runs it
        // after that pop.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                showFragment(ProFragment.newInstance(position));
            }
        });
    }

    /**
     * BillingHelper's calls once premium is bought or restored. Its "back" closes what is over the
     * map, never the screen itself; its "pause" refreshes the menu.
     */
    private final MapEventListener billingListener = new MapEventListener() {
        @Override
        public void onPause() {
            invalidateOptionsMenu();
        }

        @Override
        public void onIndexSelected(int index) {
            SearchGlActivity.this.onIndexSelected(index);
        }

        @Override
        public void onBackPressed() {
            // popBackStack throws once the state is saved, so the call is skipped then.
            if (!fragmentManager.isStateSaved()) {
                fragmentManager.popBackStack();
            }
        }

        @Override
        public void onAvoidToll() {
            SearchGlActivity.this.onAvoidToll();
        }

        @Override
        public void onAvoidFerry() {
            SearchGlActivity.this.onAvoidFerry();
        }

        @Override
        public void onReset() {
            SearchGlActivity.this.onReset();
        }
    };

    @Override
    public void onClose() {
        hideInfoWindow();
    }

    // ---- the rest of RouteListener ----

    @Override
    public void onRefresh() {
        refreshMarkers();
    }

    /**
     * Saves the user's location as a new point and opens it.
     */
    @Override
    public void onSave() {
        // null when there is no location fix yet.
        Marker marker = createMarkerAtLocation();
        if (marker == null) {
            Toast.makeText(this, "Error. Location is empty.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The new point's server id, used below to tag the point with appId and to open it.
        String serverId = saveUserPoint(null, marker.getName(), null,
                String.valueOf(marker.getLatitude()), String.valueOf(marker.getLongitude()));
        ContentValues values = new ContentValues();
        // refreshMarkers reads only user points whose app_id matches, so without this tag the
        // point would not appear.
        values.put("app_id", appId);
        DbManager userTable = new UserTable(this);
        userTable.update(values, "server_id=?", new String[]{serverId});
        userTable.closeDatabase();
        refreshMarkers();
        // Opened after the refresh, so the point is already on the map when its info window opens.
        openMarker(serverId);
    }

    @Override
    public boolean isUpdated() {
        return isOfflineMapDownloaded();
    }

    @Override
    public void onYield() {
        hideInfoWindow();
    }

    @Override
    public void onAbort() {
        setSpeaking(false);
        // Speech goes off first; stopNavigation alone would leave it on.
        stopNavigation();
    }

    @Override
    public boolean isInitialized() {
        return mapController.isReady();
    }

    @Override
    public void onAzimuth() {
        // Clicks the compass button, so that button's own click handling runs.
        mapLayoutViews.compassButton.performClick();
    }

    /**
     * The info window's unblock button, for users without premium.
     */
    @Override
    public void onRouteIndex(int index) {
        onProgress(index);
    }

    @Override
    public void onMarkerRemoved(Marker m) {
        refreshMarkers();
    }

    @Override
    public void onRouteInfo(HashMap<String, String> lines) {
        showMarkerFromMap(lines);
    }

    @Override
    public boolean hasSteps(SparseArray<HashMap<String, String>> steps) {
        return onDescriptionLoaded(steps);
    }

    /**
     * The route action of a marker: directions to it.
     */
    @Override
    public void onDirectionsToMarker(Marker m) {
        // Only the destination is set; the form's onStop hook fills the start from the location
        // when no start is set.
        routeTo = new double[]{m.getLatitude(), m.getLongitude()};
        toLabel = m.getName();
        openDirections();
        // openDirections has just set directionsFragment, so it is not null here.
        directionsFragment.setToAddress(m.getName());
    }

    @Override
    public boolean isExpired(String name) {
        // The name is not used; the result is true whenever there is no internet.
        return !helper.isInternetAvailable();
    }

    @Override
    public boolean isReady() {
        return mapController.isReady();
    }
}
