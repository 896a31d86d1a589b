/*
 * Tests of the main map screen, run under Robolectric on small SQLite fixtures: writeMainDb puts
 * one marker into main.sqlite, user points and favourites go through UserTable, and userRow reads
 * a row back as values joined with |. Screens are driven by real clicks, captured intents and
 * results delivered by hand, while idleUntil turns the main looper until an asynchronous condition
 * holds. Network traffic goes to a MockWebServer bound to 127.0.0.1.
 */
package com.beldario.appid1716;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1716.activities.EditPointActivity;
import com.beldario.appid1716.activities.PhotosActivity;
import com.beldario.appid1716.activities.SearchGlActivity;
import com.beldario.appid1716.database.MarkersTable;
import com.beldario.appid1716.database.UserTable;
import com.beldario.appid1716.fragment.InfoWindowFragment;
import com.beldario.appid1716.fragment.ProFragment;
import com.beldario.appid1716.helper.MyPreferencesManager;
import com.beldario.appid1716.helper.Settings;
import com.beldario.appid1716.map_module.FavoriteListActivity;
import com.beldario.appid1716.map_module.MapHelper;
import com.beldario.appid1716.map_module.MarkersSorted;
import com.beldario.appid1716.services.DownloadPicsService;
import com.beldario.appid1716.start.CopyDatabaseService;
import com.beldario.appid1716.views.PhotoLicenseDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Markers on the main screen: the info window of a marker tapped on the map, a point added at the
 * user's location and renamed, the favourites list, the photos, and the rules under them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MarkerInfoWindowTest {

    @Test
    public void mapMarkerOpensAndNewPointIsRenamed() throws Exception {
        writeMainDb();
        java.io.File picture = new java.io.File(android.os.Environment.getExternalStorageDirectory(),
                "mobotex/pics/1716/77.jpg");
        picture.getParentFile().mkdirs();
        // The file exists but is empty; the click on the photo further down is judged only by the
        // url of the started intent.
        picture.createNewFile();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(53.91);
        here.setLongitude(27.58);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        final Activity main = mainScreen();
        final MapView mapView = (MapView) ((ViewGroup) main.findViewById(R.id.open_gl_map_container)).getChildAt(0);
        // One marker: the single row that writeMainDb wrote.
        idleUntil(() -> markerCount(mapView) == 1);

        // A tap on the marker, drawn at the centre of the map.
        long time = SystemClock.uptimeMillis();
        float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f - 5;
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up 50 ms apart at one spot make a tap, not a drag or a long press.
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        // idleUntil polls until both the title and the pager text exist, failing after 10 s.
        idleUntil(() -> title(main).equals("Town Hall") && main.findViewById(R.id.infowindow_fragment_pager_tv) != null);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, infoWindow(main).getState());
        // The description_en column is shown, not description.
        assertEquals("English text", ((TextView) main.findViewById(R.id.infowindow_fragment_pager_tv)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View sheet = main.findViewById(R.id.infowindow_fragment_sheet);
        // After a second of animation the sheet's bottom must meet its parent's bottom.
        assertEquals(((View) sheet.getParent()).getHeight(), sheet.getBottom());
        // Its downloaded picture opens the place's photos.
        main.findViewById(R.id.infowindow_fragment_photo).performClick();
        // The url is marker 77's more_info_url from writeMainDb.
        assertEquals("http://127.0.0.1/77.json", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
        main.onBackPressed();
        // Back closes the sheet and clears the title instead of leaving the screen.
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, infoWindow(main).getState());
        assertEquals("", title(main));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // A point at the user's location: stored, on the map and in the sheet.
        main.findViewById(R.id.open_gl_circle).performClick();
        idleUntil(() -> markerCount(mapView) == 2 && infoWindow(main).getMarker() != null);
        String serverId = infoWindow(main).getMarker().getServerId();
        // GPS coordinates, this app's id 1716 and user_point 1, joined with | by userRow.
        assertEquals("53.91|27.58|1716|1", userRow(serverId, "latitude", "longitude", "app_id", "user_point"));
        // The name is taken from the table, so the test accepts whatever name the app gave.
        idleUntil(() -> title(main).equals(userRow(serverId, "name")));

        // Renamed in EditPointActivity: Enter saves, the user table and the title take the name.
        main.findViewById(R.id.infowindow_fragment_edit).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        // Built from the captured intent; its result is then passed to the main screen by hand,
        // which Robolectric does not do by itself.
        Activity editor = Robolectric.buildActivity(EditPointActivity.class, edit).setup().get();
        EditText name = (EditText) editor.findViewById(R.id.edit_point_name);
        name.setText("My spot");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(main).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("My spot", userRow(serverId, "name"));
        assertEquals("My spot", title(main));
    }

    @Test
    public void favouritesListRoundTrip() throws Exception {
        writeMainDb();
        new UserTable(RuntimeEnvironment.getApplication()).createTableIfNotExists();
        // Three starred rows; only the two with app id 1716 should reach the list, so the count
        // below is 2.
        sql("user_db.sqlite", "INSERT INTO user_markers (server_id, name, app_id, latitude, longitude, favorite)"
                + " VALUES ('77', 'Town Hall', '1716', 53.9, 27.575, 1), ('78', 'Art Museum', '1716', 53.9, 27.5, 1),"
                + " ('79', 'Zoo', '999', 53.9, 27.5, 1)");
        // Saved before the screens open, so the list reads it when built.
        new MyPreferencesManager(RuntimeEnvironment.getApplication()).saveIntPreferences("maplist_sort_type", 1);
        final SearchGlActivity main = (SearchGlActivity) mainScreen();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_favorites));
        // The drawer starts FavoriteListActivity for a result; this intent builds the list and
        // later carries its answer back.
        Intent request = shadowOf(main).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(FavoriteListActivity.class, request).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.map_listView);
        // This app's favourites only, by name.
        assertEquals(2, rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("Art Museum", ((TextView) first.findViewById(R.id.contacts_listview_title)).getText().toString());
        // The row that stands in for an ad that failed, recycled for a place.
        View recycled = rows.getAdapter().getView(1, new TextView(list), rows);
        assertEquals("Town Hall", ((TextView) recycled.findViewById(R.id.contacts_listview_title)).getText().toString());
        // The star takes the favourite off and puts it back.
        View star = first.findViewById(R.id.contacts_listview_favorite_button);
        star.performClick();
        // Each tap writes favorite to the user table and leaves app_id as it was.
        assertEquals("0|1716", userRow("78", "favorite", "app_id"));
        star.performClick();
        assertEquals("1|1716", userRow("78", "favorite", "app_id"));

        // A tap returns the place to the main screen, which opens it.
        rows.getAdapter().getView(1, null, rows).performClick();
        Intent result = shadowOf(list).getResultIntent();
        assertEquals("77|Town Hall|53.9", result.getStringExtra("search_server_id") + "|"
                + result.getStringExtra("name") + "|" + result.getDoubleExtra("latitude", 0));
        // Delivering the list's own result code and intent lets the main screen open the place.
        shadowOf(main).receiveResult(request, shadowOf(list).getResultCode(), result);
        idleUntil(() -> title(main).equals("Town Hall"));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, infoWindow(main).getState());
    }

    @Test
    public void infoWindowStarMakesAFavouriteThatOutlivesADatabaseUpdate() throws Exception {
        writeMainDb();
        // The places as the start installs them: at the OBB path.
        java.io.File obb = new java.io.File(android.os.Environment.getExternalStorageDirectory(),
                "Android/obb/com.beldario.appid1716/patch.174.com.beldario.appid1716.obb");
        obb.getParentFile().mkdirs();
        // renameTo moves the fixture, so the places exist only at the OBB path; the assertion
        // fails if the move does not happen.
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("main.sqlite").renameTo(obb));
        final SearchGlActivity main = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        // No favourites yet; passing 77 still makes the main screen open that marker.
        assertEquals(0, favourites(main, "77"));
        idleUntil(() -> title(main).equals("Town Hall"));
        // A place of the main database: not a user point, so no edit, starred or not.
        assertEquals(View.GONE, main.findViewById(R.id.infowindow_fragment_edit).getVisibility());
        View star = main.findViewById(R.id.infowindow_fragment_favorite);
        star.performClick();
        // The first tap copies name and latitude into the user table with favorite 1 and this
        // app's id.
        assertEquals("Town Hall|53.9|1716|1", userRow("77", "name", "latitude", "app_id", "favorite"));
        assertEquals(1, favourites(main, "77"));
        assertEquals(View.GONE, main.findViewById(R.id.infowindow_fragment_edit).getVisibility());
        star.performClick();
        // The second tap unstars it and the list empties; the third stars it again for the update
        // below.
        assertEquals(0, favourites(main, null));
        star.performClick();

        // A new database (new hash): the favourite is marked in it and still listed.
        java.io.File download = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOWNLOADS), "main.sqlite");
        download.getParentFile().mkdirs();
        // A markers table holding only row 77, its favorite column left at the default 0.
        sql(download.getPath(), "CREATE TABLE markers (id INTEGER PRIMARY KEY, server_id TEXT,"
                + " favorite INTEGER DEFAULT 0)", "INSERT INTO markers (server_id) VALUES ('77')");
        // Runs the copy service on the test thread with two differing hashes, as after a server
        // update.
        Robolectric.buildIntentService(CopyDatabaseService.class,
                new Intent().putExtra("oldHash", "hash-1").putExtra("newHash", "hash-2")).handleIntent();
        MarkersTable markers = new MarkersTable(main, new Settings().getDbFileName(main, "test"));
        // Reads the installed database back: its only row must now be starred.
        assertEquals("1", markers.select(new String[]{"favorite"}).get(0).get("favorite"));
        markers.closeDatabase();
        assertEquals(1, favourites(main, null));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onlyAPictureThatDecodesIsShown() throws Exception {
        writeMainDb();
        java.io.File picture = new java.io.File(android.os.Environment.getExternalStorageDirectory(),
                "mobotex/pics/1716/77.jpg");
        picture.getParentFile().mkdirs();
        // The server refuses the picture: nothing is saved, so a later run asks again.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(404).setBody("404 Not Found"));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            // The JVM http proxy properties send plain http requests to the mock server whatever
            // host they name; port 0 above lets the system pick a free port. handleIntent runs the
            // service on the test thread, so its request is over when it returns.
            Robolectric.buildIntentService(DownloadPicsService.class, new Intent().putStringArrayListExtra("server_ids",
                    new java.util.ArrayList<>(java.util.Collections.singletonList("77")))).create().handleIntent();
        } finally {
            // Cleared in finally so no later code in this JVM is proxied, even if the service
            // throws.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        assertEquals(1, server.getRequestCount());
        // One request reached the server and the 404 body was not saved as the picture.
        assertFalse(picture.exists());
        server.shutdown();
        // A file that does not decode is not shown.
        java.nio.file.Files.write(picture.toPath(), "404 Not Found".getBytes());
        final SearchGlActivity main = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        // Opens marker 77 through the favourites result; the returned count is ignored.
        favourites(main, "77");
        idleUntil(() -> title(main).equals("Town Hall") && main.findViewById(R.id.infowindow_fragment_pager_tv) != null);
        assertEquals(View.GONE, main.findViewById(R.id.infowindow_fragment_photo).getVisibility());
        // A real picture shows.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            // A valid 4×4 PNG; a new activity is built so the file is read afresh.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final SearchGlActivity again = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        favourites(again, "77");
        idleUntil(() -> again.findViewById(R.id.infowindow_fragment_photo).getVisibility() == View.VISIBLE);
    }

    @Test
    public void pageButtonWorksAfterARotation() throws Exception {
        writeMainDb();
        // Saved before the activity is built so its first read sees it.
        new MyPreferencesManager(RuntimeEnvironment.getApplication())
                .saveBooleanPreferences("is_pop_up_dont_show", true);
        ActivityController<SearchGlActivity> controller = Robolectric.buildActivity(SearchGlActivity.class).setup();
        favourites(controller.get(), "77");
        // Waits until the page button exists before the rebuild.
        idleUntil(() -> controller.get().findViewById(R.id.infowindow_fragment_pager_unblock) != null);
        // recreate destroys the activity and rebuilds it from saved state, as a rotation does.
        final SearchGlActivity main = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The marker reopens a second after the restore; its page is the one the system restored.
        idleUntil(() -> title(main).equals("Town Hall")
                && main.findViewById(R.id.infowindow_fragment_pages).getVisibility() == View.VISIBLE);
        ShadowToast.reset();
        main.findViewById(R.id.infowindow_fragment_pager_unblock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With toasts reset, null means the click raised no toast; a ProFragment must be attached
        // instead.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ProFragment));
    }

    @Test
    public void galleryPagesAndNetworkErrors() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"gallery\":[{\"picture_url\":\"\",\"author\":\"Ann\","
                + "\"pictureLicense\":\"CC BY-SA\",\"picLink\":\"http://127.0.0.1/a.jpg\"},{\"author\":\"Bob\"}]}"));
        server.enqueue(new MockResponse().setBody("{\"gallery\":[{\"author\":\"Cy\"}]}"));
        server.enqueue(new MockResponse().setResponseCode(500));
        // Queued responses are served in order: a two-entry gallery for the first screen, a
        // one-entry gallery for the second, then two 500 errors for the loop.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        Intent intent = new Intent().putExtra("url", server.url("/77.json").toString());
        final PhotosActivity photos = Robolectric.buildActivity(PhotosActivity.class, intent).setup().get();
        idleUntil(() -> photos.findViewById(R.id.pic_fragment_owner) != null);
        // 1/2: the first of the two entries.
        assertEquals("1/2", ((TextView) photos.findViewById(R.id.gallery_activity_text)).getText().toString());
        TextView owner = (TextView) photos.findViewById(R.id.pic_fragment_owner);
        assertEquals("Photo: Ann", owner.getText().toString());
        owner.performClick();
        // Tapping the owner line opens the licence dialog for that picture.
        assertTrue(ShadowDialog.getLatestDialog() instanceof PhotoLicenseDialog);
        // The next gallery opens at its first picture, whichever page the last one showed.
        ((ViewPager) photos.findViewById(R.id.gallery_activity_pager)).setCurrentItem(1);
        final PhotosActivity next = Robolectric.buildActivity(PhotosActivity.class, intent).setup().get();
        idleUntil(() -> next.findViewById(R.id.pic_fragment_owner) != null);
        assertEquals("1/1", ((TextView) next.findViewById(R.id.gallery_activity_text)).getText().toString());

        // A failed fetch says so when the connection is missing.
        for (String toast : new String[]{null, "Network error"}) {
            ShadowToast.reset();
            final PhotosActivity failed = Robolectric.buildActivity(PhotosActivity.class, intent).setup().get();
            idleUntil(() -> failed.findViewById(R.id.gallery_activity_pb).getVisibility() == View.GONE);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
            shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        server.shutdown();
    }

    @Test
    public void mapHelperSortsAndChecksBorders() {
        MyPreferencesManager preferences = new MyPreferencesManager(RuntimeEnvironment.getApplication());
        SparseArray<HashMap<String, String>> rows = new SparseArray<>();
        for (String[] place : new String[][]{{"Bridge", "53.95", "0"}, {"Arch", "53.91", null}, {"Cathedral", "54.2", "1"}}) {
            HashMap<String, String> row = new HashMap<>();
            row.put("name", place[0]);
            row.put("latitude", place[1]);
            row.put("longitude", "27.5");
            row.put("recommended", place[2]);
            // Rows get keys 0, 1, 2 in order; Arch has no recommended value.
            rows.put(rows.size(), row);
        }
        Location here = new Location("test");
        here.setLatitude(53.9);
        here.setLongitude(27.5);
        // Recommended first, then the nearest (distances in km), or by name.
        MarkersSorted[] sorted = new MapHelper(preferences).sortData(here, rows);
        assertEquals("Cathedral Arch Bridge", names(sorted));
        assertEquals(1.11, sorted[1].distance, 0.01);
        preferences.saveIntPreferences("maplist_sort_type", 1);
        rows.get(1).put("name", "Dome");
        // With sort type 1 and Arch renamed Dome, the two others now go by name: Bridge before
        // Dome.
        assertEquals("Cathedral Bridge Dome", names(new MapHelper(preferences).sortData(here, rows)));

        // Inside the menu JSON's borders, edges excluded; a border missing, nothing inside.
        preferences.saveStringPreferences("map_border_left", "27.40");
        // The static check reads these saved borders, so each save changes its answer at once.
        preferences.saveStringPreferences("map_border_right", "27.75");
        preferences.saveStringPreferences("map_border_bottom", "53.80");
        assertFalse(MapHelper.isPointInMap(53.9, 27.5));
        preferences.saveStringPreferences("map_border_top", "54.00");
        // 53.9, 27.5 lies strictly within 53.80 to 54.00 and 27.40 to 27.75.
        assertTrue(MapHelper.isPointInMap(53.9, 27.5));
        assertFalse(MapHelper.isPointInMap(53.9, 27.75));
    }

    @Test
    public void saveUserPointFallbacks() {
        // create alone, without start or resume, is enough to call saveUserPoint.
        SearchGlActivity main = Robolectric.buildActivity(SearchGlActivity.class).create().get();
        // A given id comes back unchanged.
        assertEquals("42", main.saveUserPoint("42", null, "Main st", "53.9", null));
        String generated = main.saveUserPoint("", "", null, null, "27.5");
        // An empty id gets a new one; parseInt fails the test unless it is a whole number.
        Integer.parseInt(generated);
        // The null name falls back to the address, the null longitude is stored empty, user_point
        // is 1 and favorite 0.
        assertEquals("Main st|Main st|53.9||1|0", userRow("42",
                "name", "address", "latitude", "longitude", "user_point", "favorite"));
        // Missing name, address and latitude read as empty strings; a null would join as the text
        // null.
        assertEquals("|||27.5", userRow(generated, "name", "address", "latitude", "longitude"));
    }

    private static String names(MarkersSorted[] sorted) {
        StringJoiner text = new StringJoiner(" ");
        for (MarkersSorted item : sorted) text.add(item.item.get("name"));
        return text.toString();
    }

    /**
     * An absolute path, as for the download file, is used as given; a plain name lands in the
     * app's database folder.
     */
    private static void sql(String db, String... statements) {
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath(db), null);
        for (String statement : statements) database.execSQL(statement);
        database.close();
    }

    /** The main DB with one marker at the city centre of the menu JSON. */
    private static void writeMainDb() {
        // getDatabasePath only builds a path, so the folder is made before openOrCreateDatabase
        // needs it.
        RuntimeEnvironment.getApplication().getDatabasePath("x").getParentFile().mkdirs();
        // One markers row with both description columns, the English one being what the info
        // window must show, and a more_info_url on 127.0.0.1.
        sql("main.sqlite", "CREATE TABLE markers (server_id TEXT, map_id TEXT, name TEXT, address TEXT, latitude REAL,"
                + " longitude REAL, icon_url TEXT, description TEXT, description_en TEXT, more_info_url TEXT,"
                + " ratingPlus INTEGER)", "INSERT INTO markers VALUES ('77', '', 'Town Hall', '', 53.9, 27.575, '',"
                + " 'Base text', 'English text', 'http://127.0.0.1/77.json', 0)");
    }

    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Each turn advances the main looper 50 ms and sleeps 20 ms of real time for background
        // threads; the limit is 10 s of wall time.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /**
     * The favourites screen from the drawer: the number of places it lists. With a server id, the
     * screen answers that place, as a tap on its row does, and the main screen opens it.
     */
    private static int favourites(SearchGlActivity main, String serverId) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_favorites));
        Intent request = shadowOf(main).getNextStartedActivity();
        // The list is built from the captured intent, but its own result is ignored: a hand-made
        // RESULT_OK intent stands for the tap.
        ListView rows = (ListView) Robolectric.buildActivity(FavoriteListActivity.class, request).setup().get()
                .findViewById(R.id.map_listView);
        if (serverId != null) {
            shadowOf(main).receiveResult(request, Activity.RESULT_OK,
                    new Intent().putExtra("search_server_id", serverId));
        }
        // A list with no adapter yet counts as zero places.
        return rows.getAdapter() == null ? 0 : rows.getAdapter().getCount();
    }

    private static Activity mainScreen() throws Exception {
        List<Activity> screens = Screens.followFromLauncher(15000);
        // The last activity the launch reached, which the tests take as the main screen.
        return screens.get(screens.size() - 1);
    }

    private static InfoWindowFragment infoWindow(Activity main) {
        return (InfoWindowFragment) ((SearchGlActivity) main).getSupportFragmentManager()
                .findFragmentByTag("InfoWindowActivity");
    }

    private static String title(Activity main) {
        return ((TextView) main.findViewById(R.id.infowindow_fragment_title)).getText().toString();
    }

    private static String userRow(String serverId, String... fields) {
        UserTable table = new UserTable(RuntimeEnvironment.getApplication());
        SparseArray<HashMap<String, String>> rows = table.select(fields, "server_id=?", new String[]{serverId});
        table.closeDatabase();
        StringJoiner text = new StringJoiner("|");
        // Only the first matching row is read; no match fails the call, and a missing field joins
        // as the text null.
        for (String field : fields) text.add(rows.get(0).get(field));
        return text.toString();
    }

    private static int markerCount(MapView mapView) {
        for (Layer layer : mapView.map().layers()) {
            if (layer instanceof ItemizedLayer) return ((ItemizedLayer) layer).size();
        }
        // -1 means no itemized layer yet, which keeps idleUntil waiting on a count.
        return -1;
    }
}
