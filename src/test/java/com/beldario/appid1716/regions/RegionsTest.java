/*
 * Drives the region and other-maps screens end to end under Robolectric. Most tests first reach
 * the main map screen by following starts from the launcher. They then seed what the app reads (a
 * regions table, cached menu json, relations.json or a catalog answer) and act through the drawer,
 * taps or list clicks. Each test checks the screen started next, the preferences written and the
 * map position. The last test runs RegionBindHelper alone, so its box and border rules are pinned
 * with exact numbers.
 */
package com.beldario.appid1716.regions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1716.R;
import com.beldario.appid1716.Screens;
import com.beldario.appid1716.activities.SearchGlActivity;
import com.beldario.appid1716.binder_module.NewBindActivity;
import com.beldario.appid1716.binder_module.RegionBindActivity;
import com.beldario.appid1716.binder_module.RegionBindHelper;
import com.beldario.appid1716.helper.AllInOne;
import com.beldario.appid1716.helper.MyPreferencesManager;
import com.beldario.appid1716.objects.MyGeoPoint;
import com.beldario.appid1716.start.StartActivity;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.MapPosition;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Regions (drawer and map taps outside the map's borders) and other offline maps.
 */
@RunWith(RobolectricTestRunner.class)
public class RegionsTest {

    @Test
    public void regionFromTheDrawerRestartsTheStartForIt() throws Exception {
        // The database and preferences are written after the main screen is up, so only the
        // screens started later from the drawer read them.
        Activity main = mainScreen();
        File db = main.getDatabasePath("main.sqlite");
        SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
        sql.execSQL("CREATE TABLE regions (id TEXT, name TEXT)");
        sql.execSQL("INSERT INTO regions VALUES ('1716', 'Minsk'), ('2001', 'Brest')");
        sql.close();
        // Brest was visited before: its menu json is cached.
        MyPreferencesManager preferences = new MyPreferencesManager(main);
        // The key carries region id 2001, the same id written into APP_ID below, so the restarted
        // start screen can place the map from these borders.
        preferences.saveStringPreferences("menu_json_2001", "{\"map_border_left\":\"23.5\","
                + "\"map_border_bottom\":\"52.0\",\"map_border_right\":\"23.8\",\"map_border_top\":\"52.2\","
                + "\"db_build_date\":\"1546300800\"}");

        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Opening other maps first proves that item leads to NewBindActivity and not to the
        // regions list.
        drawer.getMenu().performIdentifierAction(R.id.nav_other_maps, 0);
        assertEquals(NewBindActivity.class.getName(),
                Screens.waitForNext(main, 2000).getComponent().getClassName());
        // Counted before the regions screen starts, so the check below isolates the listener that
        // screen adds.
        int locationUpdates = locationUpdates(main);
        drawer.getMenu().performIdentifierAction(R.id.nav_regions, 0);
        Activity regions = Screens.start(Screens.waitForNext(main, 2000));
        assertEquals(RegionBindActivity.class, regions.getClass());
        assertEquals(locationUpdates + 1, locationUpdates(regions)); // its own, while it is shown
        // The list is reached as the first child of the content view, not by an id.
        ListView list = (ListView) ((ViewGroup) regions.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getCount());
        // The checked row 1 is Minsk, while a click on row 0 below yields Brest (2001), so rows
        // are not in insert order.
        assertEquals(1, list.getCheckedItemPosition());

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent start = Screens.waitForNext(regions, 2000);
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("2001", preferences.loadStringPreferences("APP_ID"));
        assertEquals("Brest", preferences.loadStringPreferences("region_bind_activity_name_2001"));
        assertTrue(preferences.loadStringSet("region_click_id").contains("2001"));

        // Following the restart to the main screen runs the start screen again, now as region
        // 2001.
        Activity restarted = follow(start);
        MapPosition position = new MapPosition(); // the map opens on Brest's borders
        mapOf(restarted).viewport().getMapPosition(position);
        // 52.1 is the middle of bottom 52.0 and top 52.2; 23.65 below is the middle of left 23.5
        // and right 23.8.
        assertEquals(52.1, position.getLatitude(), 0.01);
        assertEquals(23.65, position.getLongitude(), 0.01);
    }

    @Test
    public void mapTapOutsideTheBordersOffersTheRegionThere() throws Exception {
        Activity main = mainScreen();
        // Vitebsk's coordinates are strings and Grodno's numbers; Vitebsk still matches, so both
        // forms are read as numbers. coordinate_1 and coordinate_3 bound longitude, coordinate_2
        // and coordinate_4 latitude.
        FileUtils.writeStringToFile(new File(main.getFilesDir(), "relations.json"), "["
                + "{\"id\":\"3001\",\"name\":\"Grodno\",\"coordinate_1\":23.0,\"coordinate_2\":53.0,"
                + "\"coordinate_3\":24.5,\"coordinate_4\":54.5},"
                + "{\"id\":\"2002\",\"name\":\"Vitebsk\",\"coordinate_1\":\"20\",\"coordinate_2\":\"50\","
                + "\"coordinate_3\":\"27.4\",\"coordinate_4\":\"56\"}]");
        // Four zoom-out clicks widen the view so a tap near the left edge lands outside Minsk's
        // borders.
        for (int i = 0; i < 4; i++) {
            main.findViewById(R.id.open_gl_minus).performClick();
        }
        int width = main.getWindow().getDecorView().getWidth();
        int height = main.getWindow().getDecorView().getHeight();
        tap(main, width / 2f, height / 2f); // inside Minsk's borders
        assertNull(ShadowDialog.getLatestDialog());

        // At x = 20 px the tapped point lies west of Minsk, inside Vitebsk's longitude range of 20
        // to 27.4, and the dialog names Vitebsk.
        tap(main, 20, height / 2f);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Open the map of Vitebsk?",
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // Accepting switches APP_ID to 2002 and passes the tapped point to the start screen as a
        // serialized MyGeoPoint extra.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent start = Screens.waitForNext(main, 2000);
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("2002", new MyPreferencesManager(main).loadStringPreferences("APP_ID"));
        MyGeoPoint point = (MyGeoPoint) start.getSerializableExtra("my_geo_point");
        assertTrue(point.getLongitude() < 27.4);
    }

    @Test
    public void otherMapsListCountriesAndOpenACityInTheStore() throws Exception {
        // Called without an activity, so the started screen is read from the application's shadow.
        AllInOne.openInAppStore("pop_up");
        NewBindActivity maps = (NewBindActivity) Screens.start(
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The step after the network: the catalog server's answer.
        maps.parseCountries("[{\"country_name\":\"Belarus\",\"country_array\":["
                + "{\"name\":\"Minsk\",\"package\":\"com.example.minsk\"},"
                + "{\"name\":\"Brest\",\"package\":\"com.example.brest\"}]},"
                + "{\"country_name\":\"Poland\",\"country_array\":[{\"name\":\"Krakow\",\"package\":\"com.example.krakow\"}]}]");
        ExpandableListView list = maps.findViewById(R.id.new_binder_listview);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        // Only Poland is expanded, so the visible rows are Belarus (0), Poland (1) and Krakow (2);
        // idling lays them out before getChildAt.
        list.expandGroup(1);
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(2), 2, 0);
        Intent store = shadowOf(maps).getNextStartedActivity();
        // The city's package becomes the store id, followed by a percent-encoded referrer whose
        // term is binder_list, not the pop_up passed above.
        assertEquals("market://details?id=com.example.krakow&referrer=utm_source%3Dmyapps%26utm_medium"
                + "%3Dbinder%26utm_term%3Dbinder_list", store.getDataString());

        try {
            // A city without a package makes parseCountries throw JSONException instead of
            // skipping the city.
            maps.parseCountries("[{\"country_name\":\"Lithuania\",\"country_array\":[{\"name\":\"Vilnius\"}]}]");
            fail("a city without its package");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void regionRulesBoxesAndBorders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MyPreferencesManager preferences = new MyPreferencesManager(context);
        File relations = new File(context.getFilesDir(), "relations.json");
        // Box covers longitude 10 to 20 and latitude 40 to 50; entry 2 has no name; Later covers 0
        // to 90 on both axes.
        FileUtils.writeStringToFile(relations, "[{\"id\":\"1\",\"name\":\"Box\",\"coordinate_1\":10,"
                + "\"coordinate_2\":40,\"coordinate_3\":20,\"coordinate_4\":50},"
                + "{\"id\":\"2\",\"coordinate_1\":30,\"coordinate_2\":40,\"coordinate_3\":40,\"coordinate_4\":50},"
                + "{\"id\":\"3\",\"name\":\"Later\",\"coordinate_1\":0,\"coordinate_2\":0,\"coordinate_3\":90,"
                + "\"coordinate_4\":90}]");
        RegionBindHelper helper = new RegionBindHelper(preferences);
        final List<String> found = new ArrayList<>();
        helper.setCallback((name, id) -> found.add(name + "=" + id));
        helper.findRegionAt(45, 15, relations.getPath());   // inside the first box
        // Latitude 40 equals Box's bottom and edges are excluded, so the search moves on to Later,
        // which holds (40, 15).
        helper.findRegionAt(40, 15, relations.getPath());   // on its edge: the next box holds it
        // Later also holds (45, 35), yet found gets no entry, so the search stops at the first box
        // holding the point.
        helper.findRegionAt(45, 35, relations.getPath());   // a match without a name ends the search
        // A missing file reports nothing and throws nothing.
        helper.findRegionAt(45, 15, relations.getPath() + ".missing");
        assertEquals("[Box=1, Later=3]", found.toString());
        FileUtils.writeStringToFile(relations, "not json");
        // Unparsable content also reports nothing, so found keeps its two entries.
        helper.findRegionAt(45, 15, relations.getPath());
        assertEquals(2, found.size());

        assertFalse(helper.isWithinBorders(0, 0)); // no borders yet
        preferences.saveStringPreferences("map_border_left", "27.40");
        preferences.saveStringPreferences("map_border_bottom", "53.80");
        preferences.saveStringPreferences("map_border_right", "27.75");
        preferences.saveStringPreferences("map_border_top", "54.00");
        helper.loadBorders();
        // 53.9 lies between 53.80 and 54.00, and 27.5 between 27.40 and 27.75.
        assertTrue(helper.isWithinBorders(53.9, 27.5));
        // Longitude 27.40 equals the left border, so border values themselves count as outside.
        assertFalse(helper.isWithinBorders(53.9, 27.40));
        assertFalse(helper.isWithinBorders(54.1, 27.5));
        preferences.saveStringPreferences("map_border_left", "west");
        preferences.saveStringPreferences("map_border_top", "");
        helper.loadBorders(); // a bad left border reads 0.0, an empty top keeps 54.00
        // With left read as 0.0, longitude 5 lies between 0.0 and 27.75, and 53.9 is still under
        // the kept top of 54.00.
        assertTrue(helper.isWithinBorders(53.9, 5));
        assertFalse(helper.isWithinBorders(54.1, 5));
    }

    private static Activity mainScreen() throws Exception {
        return follow(Screens.launcherIntent());
    }

    private static int locationUpdates(Activity activity) {
        // Counts every listener registered for updates on the shadow LocationManager.
        return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .getLocationUpdateListeners().size();
    }

    private static org.oscim.map.Map mapOf(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.open_gl_map_container);
        // The map widget is the first child of the map container.
        return ((org.oscim.android.MapView) container.getChildAt(0)).map();
    }

    private static void tap(Activity activity, float x, float y) {
        long time = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, make a tap rather than a drag.
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling the main looper runs work the tap posted, such as the dialog, before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity and each one it starts in turn, to the main screen. */
    private static Activity follow(Intent intent) throws Exception {
        Activity activity = Screens.start(intent);
        // The loop has no step limit of its own: every screen before SearchGlActivity must start
        // another.
        while (!(activity instanceof SearchGlActivity)) {
            activity = Screens.start(Screens.waitForNext(activity, 15000));
        }
        return activity;
    }
}
