package com.beldario.appid1716;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.beldario.appid1716.activities.PhotosActivity;
import com.beldario.appid1716.activities.SearchGlActivity;
import com.beldario.appid1716.helper.MyPreferencesManager;
import com.beldario.appid1716.map_module.MapHelper;
import com.beldario.appid1716.map_module.MarkersSorted;
import com.beldario.appid1716.views.PhotoLicenseDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.util.HashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The rules under the info window, the photos and the favourites list.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkerRulesTest {

    @Test
    public void galleryPagesAndNetworkErrors() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"gallery\":[{\"picture_url\":\"\",\"author\":\"Ann\","
                + "\"pictureLicense\":\"CC BY-SA\",\"picLink\":\"http://127.0.0.1/a.jpg\"},{\"author\":\"Bob\"}]}"));
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setResponseCode(500));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotosActivity.class)
                .putExtra("url", server.url("/77.json").toString());

        final PhotosActivity photos = Robolectric.buildActivity(PhotosActivity.class, intent).setup().get();
        MarkerInfoWindowTest.idleUntil(() -> photos.findViewById(R.id.pic_fragment_owner) != null);
        assertEquals("1/2", ((TextView) photos.findViewById(R.id.gallery_activity_text)).getText().toString());
        TextView owner = (TextView) photos.findViewById(R.id.pic_fragment_owner);
        assertEquals("Photo: Ann", owner.getText().toString());
        owner.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PhotoLicenseDialog);

        // A failed fetch says so only while online.
        final PhotosActivity failed = Robolectric.buildActivity(PhotosActivity.class, intent).setup().get();
        MarkerInfoWindowTest.idleUntil(() -> failed.findViewById(R.id.gallery_activity_pb).getVisibility() == View.GONE);
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final PhotosActivity offline = Robolectric.buildActivity(PhotosActivity.class, intent).setup().get();
        MarkerInfoWindowTest.idleUntil(() -> offline.findViewById(R.id.gallery_activity_pb).getVisibility() == View.GONE);
        assertNull(ShadowToast.getTextOfLatestToast());
        server.shutdown();
    }

    private static HashMap<String, String> row(String name, double latitude, String recommended) {
        HashMap<String, String> row = new HashMap<>();
        row.put("name", name);
        row.put("latitude", String.valueOf(latitude));
        row.put("longitude", "27.5");
        row.put("recommended", recommended);
        return row;
    }

    private static String names(MarkersSorted[] sorted) {
        StringBuilder text = new StringBuilder();
        for (MarkersSorted item : sorted) text.append(item.item.get("name")).append(' ');
        return text.toString().trim();
    }

    @Test
    public void mapHelperSortsAndChecksBorders() {
        MyPreferencesManager preferences = new MyPreferencesManager(RuntimeEnvironment.getApplication());
        SparseArray<HashMap<String, String>> rows = new SparseArray<>();
        rows.put(0, row("Bridge", 53.95, "0"));
        rows.put(1, row("Arch", 53.91, null));
        rows.put(2, row("Cathedral", 54.2, "1"));
        Location here = new Location("test");
        here.setLatitude(53.9);
        here.setLongitude(27.5);

        // Recommended first, then the nearest; distances in km.
        MarkersSorted[] sorted = new MapHelper(preferences).sortData(here, rows);
        assertEquals("Cathedral Arch Bridge", names(sorted));
        assertEquals(1.11, sorted[1].distance, 0.01);
        preferences.saveIntPreferences("maplist_sort_type", 1);
        assertEquals("Cathedral Arch Bridge", names(new MapHelper(preferences).sortData(null, rows)));
        rows.get(1).put("name", "Dome");
        assertEquals("Cathedral Bridge Dome", names(new MapHelper(preferences).sortData(null, rows)));
        assertNull(new MapHelper().sortData(here, null));

        // Inside the menu JSON's borders, edges excluded; no borders, nothing inside.
        assertFalse(MapHelper.isPointInMap(53.9, 27.5));
        preferences.saveStringPreferences("map_border_left", "27.40");
        preferences.saveStringPreferences("map_border_right", "27.75");
        preferences.saveStringPreferences("map_border_bottom", "53.80");
        preferences.saveStringPreferences("map_border_top", "bad");
        assertFalse(MapHelper.isPointInMap(53.9, 27.5));
        preferences.saveStringPreferences("map_border_top", "54.00");
        assertTrue(MapHelper.isPointInMap(53.9, 27.5));
        assertFalse(MapHelper.isPointInMap(53.9, 27.75));
        assertFalse(MapHelper.isPointInMap(54.1, 27.5));
    }

    @Test
    public void saveUserPointFallbacks() {
        SearchGlActivity main = Robolectric.buildActivity(SearchGlActivity.class).create().get();
        assertEquals("42", main.saveUserPoint("42", null, "Main st", "53.9", null));
        String generated = main.saveUserPoint("", "", null, null, "27.5");
        Integer.parseInt(generated);
        assertEquals("Main st|Main st|53.9||1|0", MarkerInfoWindowTest.userRow("42",
                "name", "address", "latitude", "longitude", "user_point", "favorite"));
        assertEquals("|||27.5", MarkerInfoWindowTest.userRow(generated, "name", "address", "latitude", "longitude"));
    }
}
