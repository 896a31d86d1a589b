/*
 * Walks the catalog that the main screen's drawer opens, over the data of SearchTest's database
 * fixture: browsing two levels down to a map layer, switching the list to the search history, and
 * picking a row for the directions form. The open and search helpers drive the drawer and the
 * search box and idle the main looper so fragment changes are committed before the test reads
 * views. The three parts run in one test because each depends on the screen state the previous one
 * left.
 */
package com.beldario.appid1716.activities;

import static com.beldario.appid1716.activities.SearchTest.idle;
import static com.beldario.appid1716.activities.SearchTest.tap;
import static com.beldario.appid1716.activities.SearchTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.beldario.appid1716.R;
import com.beldario.appid1716.fragment.InfoWindowFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The catalog from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    /**
     * The row title view of the catalog's category rows, read through SearchTest.text.
     */
    private static final int TITLE = R.id.search_poi_categories_item_title;

    /**
     * Runs the drawer item's action directly and then idles, because the catalog fragment only
     * exists once its transaction has been committed.
     */
    private static ListView open(SearchGlActivity activity, int drawerItem) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(drawerItem, 0);
        idle();
        return activity.findViewById(R.id.catalog_fragment_listView);
    }

    private static void search(SearchGlActivity activity, String query) {
        // Each call opens the search box anew, types the query and taps the first result, which is
        // what puts the query into the history used later.
        shadowOf(activity).clickMenuItem(R.id.action_bar_search);
        ((EditText) activity.findViewById(R.id.open_gl_search_input)).setText(query);
        tap((ListView) activity.findViewById(R.id.open_gl_results_container), 0);
    }

    @Test
    public void twoLevelsToAMapLayerAndTheHistory() throws Exception {
        SearchTest.mainDb();
        SearchGlActivity activity = SearchTest.mainScreen();

        ListView list = open(activity, R.id.nav_catalog);
        // Root level: two categories with "Food" first, so row 1 is the other one.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Food", text(list.getAdapter(), 0, TITLE));
        tap(list, 1);
        // Tapping a category replaces the list's content with its children instead of opening a
        // new list.
        assertEquals("Churches", text(list.getAdapter(), 0, TITLE));
        activity.findViewById(R.id.catalog_fragment_up_button_layout).performClick();
        // The up button returns to the root, where row 1 is "Sights", so the next two taps go
        // Sights and then its row 1.
        assertEquals("Sights", text(list.getAdapter(), 1, TITLE));
        tap(list, 1);
        tap(list, 1);
        // A leaf category closes the catalog, shows its layer named in the action bar, and
        // displays that layer's single marker.
        assertNull(activity.findViewById(R.id.catalog_fragment_listView));
        assertEquals("Museums", activity.getSupportActionBar().getTitle());
        assertEquals(1, activity.getShownMarkers().size());
        assertEquals("501", activity.getShownMarkers().get(0).get("server_id"));

        // The switch: the history, newest first; a place row opens its marker among all layers.
        search(activity, "kazan");
        search(activity, "cafes");
        activity.onBackPressed();
        // Advances the looper clock by a second so delayed tasks from closing the search run
        // before the drawer is reopened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list = open(activity, R.id.nav_catalog);
        ((Switch) activity.findViewById(R.id.catalog_fragment_switch)).setChecked(true);
        // Newest first: "cafes" was searched last, so it is row 0 and the earlier "kazan" search
        // is row 1.
        assertEquals("Cafes", text(list.getAdapter(), 0, R.id.history_fragment_title));
        tap(list, 1);
        InfoWindowFragment info = (InfoWindowFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("InfoWindowActivity");
        // The place row opens the info window for marker 502 and leaves both markers shown, and
        // the title returns to the app name.
        assertEquals("502", info.getMarker().getServerId());
        assertEquals(2, activity.getShownMarkers().size());
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());

        // Pick mode, from the directions form: the row's name fills the "from" field.
        open(activity, R.id.nav_directions);
        // Puts the catalog into pick mode for the "from" field; idle commits the fragment before
        // the list is read.
        activity.onPickFromSearch(true);
        idle();
        tap((ListView) activity.findViewById(R.id.catalog_fragment_listView), 1);
        // A pick closes the list instead of navigating, and the row's name is written into the
        // directions form.
        assertNull(activity.findViewById(R.id.catalog_fragment_listView));
        assertEquals("Kazan Cathedral",
                ((TextView) activity.findViewById(R.id.get_directions_drawer_from)).getText().toString());
    }
}
