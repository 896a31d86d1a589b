package com.beldario.appid1716;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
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
import com.beldario.appid1716.helper.MyPreferencesManager;
import com.beldario.appid1716.map_module.FavoriteListActivity;
import com.beldario.appid1716.database.UserTable;
import com.beldario.appid1716.fragment.InfoWindowFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.layers.marker.ItemizedLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * The marker info window from the main screen: a marker of the main DB tapped on the map, a
 * point added at the user's location and renamed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MarkerInfoWindowTest {

    /** The main DB in the databases folder, with one marker at the city centre of the menu JSON. */
    static void writeMainDb(String... rows) {
        Context context = RuntimeEnvironment.getApplication();
        java.io.File file = context.getDatabasePath("main.sqlite");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE markers (id INTEGER PRIMARY KEY, server_id TEXT, map_id TEXT, name TEXT,"
                + " address TEXT, latitude REAL, longitude REAL, icon_url TEXT, description TEXT,"
                + " description_en TEXT, more_info_url TEXT, recommended INTEGER, ratingPlus INTEGER)");
        for (int i = 0; i + 3 < rows.length; i += 4) {
            ContentValues values = new ContentValues();
            values.put("server_id", rows[i]);
            values.put("name", rows[i + 1]);
            values.put("latitude", 53.9);
            values.put("longitude", 27.575);
            values.put("description", "Base text");
            values.put("description_en", rows[i + 2]);
            values.put("more_info_url", rows[i + 3]);
            db.insert("markers", null, values);
        }
        db.close();
    }

    static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    static InfoWindowFragment infoWindow(Activity main) {
        return (InfoWindowFragment) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag("InfoWindowActivity");
    }

    static String title(Activity main) {
        return ((TextView) main.findViewById(R.id.infowindow_fragment_title)).getText().toString();
    }

    @Test
    public void mapMarkerOpensAndNewPointIsRenamed() throws Exception {
        writeMainDb("77", "Town Hall", "English text", "http://127.0.0.1/77.json");
        java.io.File picture = new java.io.File(android.os.Environment.getExternalStorageDirectory(),
                "mobotex/pics/1716/77.jpg");
        picture.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(53.91);
        here.setLongitude(27.58);
        here.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        java.util.List<Activity> screens = Screens.followFromLauncher(15000);
        final Activity main = screens.get(screens.size() - 1);
        final MapView mapView = (MapView) ((ViewGroup) main.findViewById(R.id.open_gl_map_container)).getChildAt(0);
        idleUntil(() -> markerCount(mapView) == 1);

        // A tap on the marker, drawn at the centre of the map.
        tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f - 5);
        idleUntil(() -> title(main).equals("Town Hall"));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, infoWindow(main).getState());
        idleUntil(() -> main.findViewById(R.id.infowindow_fragment_pager_tv) != null);
        assertEquals("English text", ((TextView) main.findViewById(R.id.infowindow_fragment_pager_tv)).getText().toString());
        // Its downloaded picture opens the place's photos.
        View photo = main.findViewById(R.id.infowindow_fragment_photo);
        assertEquals(View.VISIBLE, photo.getVisibility());
        photo.performClick();
        Intent photos = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotosActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals("http://127.0.0.1/77.json", photos.getStringExtra("url"));
        // Back closes and clears the sheet.
        main.onBackPressed();
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, infoWindow(main).getState());
        assertEquals("", title(main));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        // A point at the user's location: stored, shown on the map and in the sheet.
        main.findViewById(R.id.open_gl_circle).performClick();
        idleUntil(() -> markerCount(mapView) == 2 && infoWindow(main).getMarker() != null);
        String serverId = infoWindow(main).getMarker().getServerId();
        assertEquals("53.91|27.58|1716|1", userRow(serverId, "latitude", "longitude", "app_id", "user_point"));
        idleUntil(() -> title(main).equals(userRow(serverId, "name")));

        // Renamed in EditPointActivity: Enter saves, the user table and the title take the name.
        main.findViewById(R.id.infowindow_fragment_edit).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        Activity editor = Robolectric.buildActivity(EditPointActivity.class, edit).setup().get();
        EditText name = (EditText) editor.findViewById(R.id.edit_point_name);
        name.setText("My spot");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(editor.isFinishing());
        shadowOf(main).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("My spot", userRow(serverId, "name"));
        assertEquals("My spot", title(main));
    }

    @Test
    public void favouritesListRoundTrip() throws Exception {
        writeMainDb("77", "Town Hall", "English text", "");
        UserTable table = new UserTable(RuntimeEnvironment.getApplication());
        table.createTableIfNotExists();
        String[][] favourites = {{"77", "Town Hall", "1716"}, {"78", "Art Museum", "1716"}, {"79", "Zoo", "999"}};
        for (String[] favourite : favourites) {
            ContentValues values = new ContentValues();
            values.put("server_id", favourite[0]);
            values.put("name", favourite[1]);
            values.put("app_id", favourite[2]);
            values.put("latitude", 53.9);
            values.put("longitude", 27.575);
            values.put("favorite", 1);
            table.insert(values);
        }
        table.closeDatabase();
        new MyPreferencesManager(RuntimeEnvironment.getApplication()).saveIntPreferences("maplist_sort_type", 1);

        java.util.List<Activity> screens = Screens.followFromLauncher(15000);
        final SearchGlActivity main = (SearchGlActivity) screens.get(screens.size() - 1);
        NavigationView drawer = (NavigationView) main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_favorites));
        Intent request = shadowOf(main).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(FavoriteListActivity.class, request).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.map_listView);
        // This app's favourites only, by name.
        assertEquals(2, rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        View second = rows.getAdapter().getView(1, null, rows);
        assertEquals("Art Museum", ((TextView) first.findViewById(R.id.contacts_listview_title)).getText().toString());
        // The star takes the favourite off and puts it back.
        View star = first.findViewById(R.id.contacts_listview_favorite_button);
        star.performClick();
        assertEquals("0|1716", userRow("78", "favorite", "app_id"));
        star.performClick();
        assertEquals("1|1716", userRow("78", "favorite", "app_id"));

        // A tap returns the place to the main screen, which opens it.
        second.performClick();
        assertTrue(list.isFinishing());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals("77|Town Hall|53.9", result.getStringExtra("search_server_id") + "|"
                + result.getStringExtra("name") + "|" + result.getDoubleExtra("latitude", 0));
        shadowOf(main).receiveResult(request, shadowOf(list).getResultCode(), result);
        idleUntil(() -> title(main).equals("Town Hall"));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, infoWindow(main).getState());
    }

    static String userRow(String serverId, String... fields) {
        UserTable table = new UserTable(RuntimeEnvironment.getApplication());
        SparseArray<HashMap<String, String>> rows = table.select(fields, "server_id=?", new String[]{serverId});
        table.closeDatabase();
        java.util.StringJoiner text = new java.util.StringJoiner("|");
        for (String field : fields) text.add(rows.get(0).get(field));
        return text.toString();
    }

    static int markerCount(MapView mapView) {
        for (org.oscim.layers.Layer layer : mapView.map().layers()) {
            if (layer instanceof ItemizedLayer) return ((ItemizedLayer) layer).size();
        }
        return -1;
    }

    static void tap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
