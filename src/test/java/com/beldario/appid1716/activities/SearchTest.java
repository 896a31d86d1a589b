/*
 * Drives the toolbar search of SearchGlActivity under Robolectric against a hand-built main
 * database. mainDb writes the marker table and the two-level layer tables at the path StartHelper
 * gives and saves the map borders. It must run before mainScreen starts the activity, which reads
 * them. The test opens the search bar from the menu, types into the input and taps result rows
 * through tap. After each step it checks the bar, the drawer lock, the menu item, the info window,
 * the map position and the shown markers. idle drains the main looper after every action that
 * posts work.
 */
package com.beldario.appid1716.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1716.R;
import com.beldario.appid1716.Screens;
import com.beldario.appid1716.fragment.InfoWindowFragment;
import com.beldario.appid1716.helper.MyPreferencesManager;
import com.beldario.appid1716.utils.StartHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** The toolbar search of the main screen, typed into as a user does. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The downloaded main database where the app looks for it, and the map borders around it. */
    static void mainDb() {
        // The storage state is set first, so StartHelper and the activity started later both see
        // external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MyPreferencesManager preferences = new MyPreferencesManager(app());
        // The anonymous subclass discards status updates; only the path it computes is used.
        File file = new File(new StartHelper(app(), "1716", preferences) {
            @Override
            public void updateZipStatus(String status) {
            }
        }.getObbDBPath());
        // The folder tree is made first because openOrCreateDatabase can't create a file whose
        // parent folder is missing.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Columns carry no types, as SQLite allows; the second marker has a NULL address, so the
        // lists are built with one address absent.
        db.execSQL("CREATE TABLE markers (server_id, map_id, name, address, latitude, longitude, icon_url, more_info_url, ratingPlus)");
        db.execSQL("INSERT INTO markers VALUES ('501', 'm1', 'Hermitage Museum', 'Palace Square 2', 59.9398,"
                + " 30.3146, '', '', 0), ('502', 'm2', 'Kazan Cathedral', NULL, 59.9342, 30.3247, '', '', 0)");
        db.execSQL("CREATE TABLE map_list_first (map_id, map_name_en)");
        db.execSQL("INSERT INTO map_list_first VALUES ('g1', 'Sights'), ('g2', 'Food')");
        db.execSQL("CREATE TABLE map_list (map_id, map_id_first, map_name_en)");
        // m1 and m2 sit in group g1 and m3 in g2; each marker names its layer through map_id,
        // which is how choosing Museums later leaves only marker 501.
        db.execSQL("INSERT INTO map_list VALUES ('m1', 'g1', 'Museums'), ('m2', 'g1', 'Churches'), ('m3', 'g2', 'Cafes')");
        db.close();
        // Both markers lie inside these borders: longitudes 30.3146 and 30.3247 are between 30 and
        // 31, and latitudes near 59.93 are between 59.5 and 60.5. Keys come out as
        // map_border_left, map_border_right and so on.
        for (String[] border : new String[][]{{"left", "30"}, {"right", "31"}, {"bottom", "59.5"}, {"top", "60.5"}}) {
            preferences.saveStringPreferences("map_border_" + border[0], border[1]);
        }
    }

    /** The main screen as the system starts it, with no network: nothing goes to the internet. */
    static SearchGlActivity mainScreen() throws Exception {
        // A null active NetworkInfo makes the connectivity service report no connection to the
        // activity.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SearchGlActivity activity = (SearchGlActivity) Screens.start(new Intent(app(), SearchGlActivity.class));
        // Work the activity posts while starting runs before the test reads its views.
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(ListView list, int position) {
        // The row view is built fresh from the adapter and passed with id 0 to the click listener;
        // idle then finishes the work that listener posts.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        idle();
    }

    static String text(ListAdapter adapter, int position, int id) {
        // Building the row with no parent gives a detached view whose TextView holds the adapter's
        // text for that position.
        return ((TextView) adapter.getView(position, null, null).findViewById(id)).getText().toString();
    }

    @Test
    public void typedQueryOpensTheMarkerAndGoesToHistory() throws Exception {
        mainDb();
        SearchGlActivity activity = mainScreen();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        Toolbar toolbar = activity.findViewById(R.id.open_gl_toolbar);
        ListView results = activity.findViewById(R.id.open_gl_results_container);
        EditText input = activity.findViewById(R.id.open_gl_search_input);
        View bar = activity.findViewById(R.id.open_gl_search_bar);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_bar_search));
        idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        // While the bar is open, the start drawer stays locked closed and the search item stays
        // hidden; both return once the bar closes.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
        assertFalse(toolbar.getMenu().findItem(R.id.action_bar_search).isVisible());

        // The count is read straight after setText with no idle, so the adapter must update during
        // the text change itself.
        input.setText("hermit");
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Hermitage Museum", text(results.getAdapter(), 0, R.id.action_bar_search_tv));
        tap(results, 0);

        InfoWindowFragment info = (InfoWindowFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("InfoWindowActivity");
        assertEquals("501", info.getMarker().getServerId());
        // 30.3146 is the Hermitage row's longitude, matched within 1e-4.
        assertEquals(30.3146, activity.mapController.getMap().getMapPosition().getLongitude(), 1e-4);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
        assertTrue(toolbar.getMenu().findItem(R.id.action_bar_search).isVisible());

        // Reopened: the empty query lists the history; a query finds history, places and layers.
        shadowOf(activity).clickMenuItem(R.id.action_bar_search);
        idle();
        // The first history row is the place tapped above.
        assertEquals("Hermitage Museum", text(results.getAdapter(), 0, R.id.history_fragment_title));
        input.setText("zzz");
        assertEquals(0, results.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.open_gl_no_search_result).getVisibility());
        input.setText("mus");
        // 'mus' matches Hermitage Museum once as a history row and once as a place, then the layer
        // Museums at index 2; Kazan Cathedral, Churches and Cafes don't match.
        assertEquals(3, results.getAdapter().getCount());
        assertEquals("Museums", text(results.getAdapter(), 2, R.id.action_bar_search_tv));
        tap(results, 2);
        // Choosing a layer puts its name in the action bar and shows only markers whose map_id is
        // m1, which here is just marker 501.
        assertEquals("Museums", activity.getSupportActionBar().getTitle());
        assertEquals(1, activity.getShownMarkers().size());
        assertEquals("m1", activity.getShownMarkers().get(0).get("map_id"));

        // The clear button closes the bar, as back does.
        shadowOf(activity).clickMenuItem(R.id.action_bar_search);
        input.setText("kazan");
        // Clear is pressed while the input holds text, and it still closes the bar rather than
        // only emptying it.
        activity.findViewById(R.id.open_gl_search_clear).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_bar_search);
        activity.onBackPressed();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
    }
}
