/*
 * Checks how geocoder JSON becomes search rows and how the search and history adapters render
 * them. The first test feeds canned geocoder answers to SearchGlActivity.showAddresses, in both
 * the English and the Russian format, and checks that only addresses inside the map area appear,
 * that tapping one moves the map, and that bad bodies parse to null. The second test builds
 * adapters directly from row maps and checks the icon per row kind, the distance text per locale,
 * and the history list's placeholder row and its reuse.
 */
package com.beldario.appid1716.activities;

import static com.beldario.appid1716.activities.SearchTest.app;
import static com.beldario.appid1716.activities.SearchTest.tap;
import static com.beldario.appid1716.activities.SearchTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1716.R;
import com.beldario.appid1716.adapters.HistoryAdapter;
import com.beldario.appid1716.adapters.SearchAdapter;
import com.beldario.appid1716.helper.MyPreferencesManager;
import com.beldario.appid1716.network.address_search.BingResultParser;
import com.beldario.appid1716.network.address_search.YandexResultParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/** The geocoders' answers as the search reads them, and the rows of the search lists. */
@RunWith(RobolectricTestRunner.class)
public class GeocoderAdapterTest {

    /**
     * A 200 response with a UTF-8 JSON body, the shape the search receives from the network
     * client; the URL is not read by these tests.
     */
    private static Response response(String json) throws Exception {
        return new Response("https://geocoder/", 200, "OK", Collections.<Header>emptyList(),
                new TypedByteArray("application/json; charset=utf-8", json.getBytes("UTF-8")));
    }

    @Test
    public void geocoderAddressesInsideTheMapJoinTheResults() throws Exception {
        SearchTest.mainDb();
        SearchGlActivity activity = SearchTest.mainScreen();
        ListView results = activity.findViewById(R.id.open_gl_results_container);
        EditText input = activity.findViewById(R.id.open_gl_search_input);
        // The search box must be open and hold the query before the answer arrives, as after a
        // real request.
        shadowOf(activity).clickMenuItem(R.id.action_bar_search);
        input.setText("nevsky");

        activity.showAddresses("nevsky", response("{\"resourceSets\":[{\"resources\":["
                + "{\"name\":\"Nevsky Prospekt\",\"geocodePoints\":[{\"coordinates\":[59.9311,30.3609]}]},"
                + "{\"name\":\"Moscow\",\"geocodePoints\":[{\"coordinates\":[55.75,37.61]}]}]}]}"));
        // Only the first of the two resources lies inside the map's area, so one row remains.
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Nevsky Prospekt", text(results.getAdapter(), 0, R.id.action_bar_search_tv));
        tap(results, 0);
        // Tapping the row centres the map on its latitude, checked within 1e-4 degrees.
        assertEquals(59.9311, activity.mapController.getMap().getMapPosition().getLatitude(), 1e-4);

        // Russian: Yandex, whose points are "longitude latitude"; a member without its metadata is
        // read on (this one lies outside the map).
        new MyPreferencesManager(activity).saveStringPreferences("user_lang_pref", "ru");
        shadowOf(activity).clickMenuItem(R.id.action_bar_search);
        input.setText("невский");
        activity.showAddresses("невский", response("{\"response\":{\"GeoObjectCollection\":{\"featureMember\":["
                + "{\"GeoObject\":{\"metaDataProperty\":{\"GeocoderMetaData\":{\"text\":\"Невский проспект\"}},"
                + "\"Point\":{\"pos\":\"30.3609 59.9311\"}}}, {\"GeoObject\":{\"Point\":{\"pos\":\"27.5 53.9\"}}}]}}}"));
        assertEquals("Невский проспект", text(results.getAdapter(), 0, R.id.action_bar_search_tv));

        // A truncated JSON body and an HTML error page both give null rather than an exception.
        assertNull(new BingResultParser().parseBingAddress("{\"resourceSets\": ["));
        assertNull(new YandexResultParser().parseYandexAddress("<html><body>Error</body></html>"));
    }

    @Test
    public void searchRowsShowIconAndDistanceAndEmptyHistoryAPlaceholder() {
        SparseArray<HashMap<String, String>> rows = new SparseArray<>();
        // Each pair is {is_history, map_id}: a history row, a place without a map layer, and a row
        // with map id "m1"; expected icons follow in the same order.
        for (String[] kind : new String[][]{{"1", ""}, {"0", ""}, {"0", "m1"}}) {
            HashMap<String, String> row = new HashMap<>();
            row.put("is_history", kind[0]);
            row.put("map_id", kind[1]);
            row.put("name", "Place");
            row.put("latitude", "1");
            row.put("longitude", "0");
            // Using the current size as key gives keys 0, 1, 2 in insertion order.
            rows.put(rows.size(), row);
        }
        // A Location built with no fix sits at 0,0, so every row is one degree of latitude from
        // it.
        SearchAdapter adapter = new SearchAdapter(app(), rows, new Location(""));
        int[] icons = {R.drawable.ic_history_grey600_24dp, R.drawable.ic_place_grey600_24dp,
                R.drawable.ic_layers_grey600_24dp};
        for (int i = 0; i < 3; i++) {
            ImageView icon = adapter.getView(i, null, null).findViewById(R.id.action_bar_search_icon);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        Locale locale = Locale.getDefault();
        try {
            // One degree of latitude is about 111.2 km, or about 69.1 miles: US and UK get miles,
            // Germany gets kilometres, each rounded to a whole number.
            for (Locale country : new Locale[]{Locale.US, Locale.UK, Locale.GERMANY}) {
                Locale.setDefault(country);
                assertEquals(country == Locale.GERMANY ? "111 km" : "69 mi", text(adapter, 1, R.id.action_bar_search_dis));
            }
        } finally {
            // Restores the default locale even after a failed assertion, since it is process-wide
            // and would affect other tests.
            Locale.setDefault(locale);
        }

        SparseArray<HashMap<String, String>> items = new SparseArray<>();
        ListAdapter history = new HistoryAdapter(app(), items);
        // An empty history still reports one row, the placeholder, which has no title view.
        assertEquals(1, history.getCount());
        View placeholder = history.getView(0, null, new ListView(app()));
        assertNull(placeholder.findViewById(R.id.history_fragment_title));
        // A search is added: the recycled placeholder row becomes a history row.
        HashMap<String, String> row = new HashMap<>();
        row.put("name", "Nevsky");
        items.put(0, row);
        // Passing the placeholder as convertView checks that the adapter does not reuse a view of
        // the wrong layout when a real row arrives.
        View recycled = history.getView(0, placeholder, new ListView(app()));
        assertEquals("Nevsky", ((TextView) recycled.findViewById(R.id.history_fragment_title)).getText().toString());
    }
}
