/*
 * Runs the toolbar's search mode. toggleSearch(true) locks the navigation drawer, hides the
 * toolbar search item, shows the search bar and focuses the input; toggleSearch(false) undoes all
 * of that and also clears the results and the text. The host context must implement
 * SettingsListener, which receives the clear, shown, closed and default events, and
 * MapViewController is told when search opens and closes. searchActive is set from outside and
 * decides whether clearing the input also sends onVisible(false).
 */
package com.beldario.appid1716.utils;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid1716.R;
import com.beldario.appid1716.callbacks.SettingsListener;
import com.beldario.appid1716.views.MapViewController;

import java.lang.reflect.Field;

public class ToolbarSearch  {

    private ImageView clearButton;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private LinearLayout searchBar;
    private EditText searchInput;
    private ProgressBar progressBar;
    private SettingsListener searchListener;
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    /**
     * False while the search bar is open and true again after it closes; isSearchEnabled returns
     * it.
     */
    protected boolean enabled = true;
    private ListView resultsList;
    private TextView hintText;
    private MapViewController mapController;
    private Context context;
    /**
     * Null until setMenu is called; until then, both toggles leave the search menu item alone.
     */
    private Menu menu;
    /**
     * When false, the clear button also sends onVisible(false) to the listener.
     */
    private boolean searchActive = false;

    public ToolbarSearch(Context context, Toolbar toolbar, LinearLayout searchBar, EditText searchInput, ImageView clearButton,
                         ProgressBar progressBar, DrawerLayout drawerLayout, android.support.v7.app.ActionBarDrawerToggle drawerToggle,
                         ListView resultsList, TextView hintText, MapViewController mapController) {
        this.context = context;
        this.toolbar = toolbar;
        this.searchBar = searchBar;
        this.searchInput = searchInput;
        this.clearButton = clearButton;
        this.progressBar = progressBar;
        this.drawerToggle = drawerToggle;
        this.drawerLayout = drawerLayout;
        this.resultsList = resultsList;
        this.hintText = hintText;
        this.mapController = mapController;

        try {
            searchListener = (SettingsListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement SettingsListener");
        }

        // setupViews runs last because it uses the views and the listener assigned above.
        setupViews();
    }

    public void setProgressVisibility(int visibility){
        progressBar.setVisibility(visibility);
    }

    protected void setupViews() {
        String addressHint = context.getResources().getString(R.string.address);
        // Category and name are lower-cased, so English resources would give a hint like "Address,
        // category, name".
        String categoryHint = context.getResources().getString(R.string.category).toLowerCase();
        String nameHint = context.getResources().getString(R.string.name).toLowerCase();
        String hint = addressHint + ", " + categoryHint + ", " + nameHint;
        searchInput.setHint(hint);

        //цвет курсора
        try {
            Field cursorDrawableField = TextView.class.getDeclaredField("mCursorDrawableRes");
            cursorDrawableField.setAccessible(true);
            cursorDrawableField.set(searchInput, R.drawable.cursor);
        } catch (Exception e) {
        }

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hintText.setVisibility(View.GONE);
                searchListener.onSearchCleared();
                if(!searchActive)
                    searchListener.onVisible(false);
                searchInput.setText("");
            }
        });

        // The bar starts hidden and stays hidden until toggleSearch(true).
        searchBar.setVisibility(View.GONE);
    }

    public boolean isSearchEnabled(){
        return enabled;
    }

    public void setMenu(Menu menu) {
        Log.d("ToolbarSearch", "menu.size() 2: " + menu.size());
        this.menu = menu;
    }

    public void setSearchActive(boolean searchActive){
        this.searchActive = searchActive;
    }

    public void toggleSearch(boolean open) {
        if (open) {
            mapController.onSearchOpened(true);

            enabled = false;
            // The drawer is locked closed, so it can't be opened while search is showing.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            if (menu != null) {
                Log.d("ToolbarSearch", "menu.size() 3: " + menu.size());
                final MenuItem searchItem = menu.findItem(R.id.action_bar_search);
                if (searchItem != null) {
                    searchItem.setVisible(false);
                }
            }

            searchBar.setVisibility(View.VISIBLE);
            searchListener.onSearchShown();

            searchInput.requestFocus();

            // After 200 ms, a synthetic ACTION_DOWN and then ACTION_UP at (0,0) go to the input,
            // so it reacts as if tapped after focus has settled. new Handler() binds to the
            // calling thread's looper, so this call needs a looper thread such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final long downTime = SystemClock.uptimeMillis();
                    final long eventTime = SystemClock.uptimeMillis();
                    final float x = 0.0f;
                    final float y = 0.0f;

                    final int metaState = 0;

                    MotionEvent motionEvent = MotionEvent.obtain(
                            downTime,
                            eventTime,
                            MotionEvent.ACTION_DOWN,
                            x,
                            y,
                            metaState
                    );

                    searchInput.dispatchTouchEvent(motionEvent);

                    MotionEvent motionEvent2 = MotionEvent.obtain(
                            downTime,
                            eventTime,
                            MotionEvent.ACTION_UP,
                            x,
                            y,
                            metaState
                    );

                    searchInput.dispatchTouchEvent(motionEvent2);

                }
            }, 200);

        } else {

            Log.d("ToolbarSearch", "Close search view");
            // Listeners and the map controller are told first; local state and views are reset
            // afterwards.
            searchListener.onSearchEvent("displaySearchView");
            searchListener.onMenu();
            mapController.onSearchClosed(false);

            enabled = true;
            // Detaching the adapter drops the old results, so a reopened search starts with an
            // empty list.
            resultsList.setAdapter(null);
            resultsList.setVisibility(View.GONE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            searchInput.setText("");
            searchBar.setVisibility(View.GONE);

            if (menu != null) {
                final MenuItem searchItem = menu.findItem(R.id.action_bar_search);
                if (searchItem != null) {
                    searchItem.setVisible(true);
                }
            }

            // onEnabled and onDefault come after the views are reset, so the listener sees the bar
            // already hidden and the drawer unlocked.
            searchListener.onEnabled(true);
            searchListener.onDefault();

            InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Asks the input method to hide the keyboard attached to the search input's window.
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
    }

}
