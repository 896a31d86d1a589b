package com.beldario.appid1716.activities;

import static com.beldario.appid1716.activities.SearchData.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1716.R;
import com.beldario.appid1716.adapters.HistoryAdapter;
import com.beldario.appid1716.fragment.InfoWindowFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.MapPosition;
import org.robolectric.RobolectricTestRunner;

/** The toolbar search of the main screen, typed into as a user does. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        idle();
    }

    static String text(ListAdapter adapter, int position, int id) {
        return ((TextView) adapter.getView(position, null, null).findViewById(id)).getText().toString();
    }

    @Test
    public void typedQueryOpensTheMarkerAndGoesToHistory() throws Exception {
        SearchData.mainDb();
        SearchGlActivity activity = SearchData.mainScreen();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        Toolbar toolbar = activity.findViewById(R.id.open_gl_toolbar);
        ListView results = activity.findViewById(R.id.open_gl_results_container);
        EditText input = activity.findViewById(R.id.open_gl_search_input);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_bar_search));
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.open_gl_search_bar).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
        assertFalse(toolbar.getMenu().findItem(R.id.action_bar_search).isVisible());
        assertTrue(results.getAdapter() instanceof HistoryAdapter);

        input.setText("hermit");
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Hermitage Museum", text(results.getAdapter(), 0, R.id.action_bar_search_tv));
        tap(results, 0);

        InfoWindowFragment info = (InfoWindowFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("InfoWindowActivity");
        assertEquals("501", info.getMarker().getServerId());
        MapPosition position = activity.mapController.getMap().getMapPosition();
        assertEquals(59.9398, position.getLatitude(), 1e-4);
        assertEquals(30.3146, position.getLongitude(), 1e-4);
        assertEquals(View.GONE, activity.findViewById(R.id.open_gl_search_bar).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
        assertTrue(toolbar.getMenu().findItem(R.id.action_bar_search).isVisible());

        // Reopened: the empty query lists the history; a query finds history, places and layers.
        shadowOf(activity).clickMenuItem(R.id.action_bar_search);
        idle();
        assertEquals("Hermitage Museum", text(results.getAdapter(), 0, R.id.history_fragment_title));
        input.setText("zzz");
        assertEquals(0, results.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.open_gl_no_search_result).getVisibility());
        input.setText("mus");
        assertEquals(View.GONE, activity.findViewById(R.id.open_gl_no_search_result).getVisibility());
        assertEquals(3, results.getAdapter().getCount());
        assertEquals("Museums", text(results.getAdapter(), 2, R.id.action_bar_search_tv));
        tap(results, 2);
        assertEquals("Museums", activity.getSupportActionBar().getTitle());
        assertEquals(1, activity.getDownloadQueue().size());
        assertEquals("m1", activity.getDownloadQueue().get(0).get("map_id"));

        // The clear button closes the bar, as back does.
        shadowOf(activity).clickMenuItem(R.id.action_bar_search);
        input.setText("kazan");
        activity.findViewById(R.id.open_gl_search_clear).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.open_gl_search_bar).getVisibility());
        assertEquals(View.GONE, results.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_bar_search);
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.open_gl_search_bar).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
    }
}
