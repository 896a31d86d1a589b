/*
 * Shows one marker in a bottom sheet and keeps the sheet's content in fields. Every setter writes
 * those fields and then calls updateViews, which draws only once the view exists, so the host may
 * call setMarker, setTitle, setSteps or setState before or after onCreateView. setMarker resets
 * the route, picture, pages and favourite helper, so the other setters must follow it, and
 * markCached counts only for the marker shown at that moment. The host disables the sheet while
 * loading and ends with onMarkerLoaded or onNoDescription. The behavior and pager live only
 * between onCreateView and onDestroyView, while the state field carries over to the next view.
 */
package com.beldario.appid1716.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid1716.R;
import com.beldario.appid1716.activities.BaseActivity3;
import com.beldario.appid1716.activities.PhotosActivity;
import com.beldario.appid1716.callbacks.RouteListener;
import com.beldario.appid1716.database.UserTable;
import com.beldario.appid1716.helper.LogUtils;
import com.beldario.appid1716.helper.Settings;
import com.beldario.appid1716.map_module.FavoriteHelper;
import com.beldario.appid1716.map_module.MarkerLoader;
import com.beldario.appid1716.objects.Marker;

import java.io.File;
import java.util.HashMap;

/**
 * The marker's bottom sheet: its name, a picture when one is downloaded, the description pages
 * (one InfoWindowPagerFragment per row's "text"), the favourite star, and the edit button for
 * the user's own points (user_point = 1, the rows the map shows). The state, marker and texts
 * are kept here too, so the host may set them before the view exists. The host must implement
 * RouteListener: the pages' button, the edit button and the route button answer through it.
 */
public class InfoWindowFragment extends Fragment {
    private static final String TAG = "InfoWindowFragment";
    private RouteListener callback;
    private BottomSheetBehavior<View> behavior;
    private TextView titleText;
    private TextView routeText;
    private ProgressBar progressBar;
    private View editButton;
    private ImageView favoriteButton;
    /**
     * Null until updateViews first sees a marker. setMarker nulls it, so the star and userPoint
     * are read again for each new marker.
     */
    private FavoriteHelper favorites;
    /**
     * Computed only together with favorites. The edit button stays hidden while marker is null,
     * whatever this holds.
     */
    private boolean userPoint;
    private ImageView photo;
    private ViewPager pager;
    /**
     * Starts hidden. onCreateView hands it to the new behavior, so a state set before the view
     * exists still applies.
     */
    private int state = BottomSheetBehavior.STATE_HIDDEN;
    /**
     * Set on STATE_DRAGGING and cleared at the next resting state, so only a hide that follows a
     * drag counts as a swipe.
     */
    private boolean dragged = false;
    private Marker marker;
    private String title = "";
    private String route = "";
    private SparseArray<HashMap<String, String>> steps = new SparseArray<>();
    /**
     * The server_id whose picture is on disk. It stays null until markCached names the shown
     * marker, and setMarker and clear reset it.
     */
    private String cachedId;
    /**
     * True by default, so a sheet that was never disabled shows no progress bar.
     */
    private boolean enabled = true;

    /**
     * @param mapStyle  the header colour
     * @param route     the first route line, "" for none
     * @param timer     apiKey, timer and serverURL are not used: the sheet reads its marker from the
     *                  local databases
     */
    public static InfoWindowFragment newInstance(int mapStyle, String apiKey, String route, int timer, String serverURL) {
        // Arguments survive a recreation, unlike the fields, so the header colour and the first
        // route line come back when the system rebuilds the fragment.
        InfoWindowFragment fragment = new InfoWindowFragment();
        Bundle args = new Bundle();
        args.putInt("mapStyle", mapStyle);
        args.putString("route", route);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Without a RouteListener host, callback stays null: the edit and directions buttons then
        // do nothing, and pages receive a null callback.
        if (context instanceof RouteListener) {
            callback = (RouteListener) context;
        }
        // The argument fills only an empty route, so a setRoute made before attachment is not
        // overwritten.
        if (getArguments() != null && route.isEmpty()) {
            route = getArguments().getString("route", "");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.debug(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.infowindow_fragment, container, false);
        View sheet = v.findViewById(R.id.infowindow_fragment_sheet);
        if (getArguments() != null) {
            // getInt gives 0 when mapStyle is missing, and 0 as a colour is fully transparent.
            v.findViewById(R.id.infowindow_fragment_header).setBackgroundColor(getArguments().getInt("mapStyle"));
        }
        titleText = v.findViewById(R.id.infowindow_fragment_title);
        routeText = v.findViewById(R.id.infowindow_fragment_route);
        progressBar = v.findViewById(R.id.infowindow_fragment_pb);
        photo = v.findViewById(R.id.infowindow_fragment_photo);
        // The picture opens the place's photos.
        photo.setOnClickListener(view -> startActivity(new Intent(getContext(), PhotosActivity.class)
                .putExtra("url", marker.getMoreInfoUrl())));
        editButton = v.findViewById(R.id.infowindow_fragment_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null && marker != null) {
                    callback.onEditMarker(marker);
                }
            }
        });
        favoriteButton = v.findViewById(R.id.infowindow_fragment_favorite);
        // The route action: directions to this marker.
        v.findViewById(R.id.infowindow_fragment_directions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null && marker != null) callback.onDirectionsToMarker(marker);
            }
        });
        pager = v.findViewById(R.id.infowindow_fragment_pages);
        // The adapter reads the steps field on every call, so replacing steps and notifying the
        // adapter is enough to change the pages.
        pager.setAdapter(new PagesAdapter());
        behavior = BottomSheetBehavior.from(sheet);
        // Applies the state kept in the field, whether it was set before this view existed or
        // settled in an earlier view.
        behavior.setState(state);
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    dragged = true;
                    return;
                }
                // Settling passes through without touching dragged or state, so the drag flag
                // survives until the sheet comes to rest.
                if (newState == BottomSheetBehavior.STATE_SETTLING) {
                    return;
                }
                // Only a sheet the user dragged away is swiped away: a hide the activity asked
                // for may settle after the next marker was opened.
                boolean swipedAway = newState == BottomSheetBehavior.STATE_HIDDEN && dragged;
                dragged = false;
                // state also follows moves the user makes, so getState reports where the sheet
                // actually rests.
                state = newState;
                // The pages or the picture may have come while it settled: a new layout fits the
                // sheet to them.
                bottomSheet.requestLayout();
                // A sheet swiped away is closed as the back key closes it.
                if (swipedAway && getActivity() instanceof BaseActivity3) {
                    ((BaseActivity3) getActivity()).hideInfoWindow();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
        updateViews();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped with the view. setState then only stores the state, and updateViews skips the
        // pager.
        behavior = null;
        pager = null;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
        // A null name reads as an empty title.
        title = marker.getName() == null ? "" : marker.getName();
        // Everything tied to the previous marker is reset: route, picture, pages and favourite
        // helper. This makes updateViews read the star and the user-point check afresh.
        route = "";
        cachedId = null;
        steps = new SparseArray<>();
        favorites = null;
        updateViews();
    }

    public Marker getMarker() {
        return marker;
    }

    public void setState(int state) {
        this.state = state;
        if (behavior != null) {
            behavior.setState(state);
        }
    }

    /**
     * The last state set or settled; dragging and settling are not reported.
     */
    public int getState() {
        return state;
    }

    public void setTitle(String title) {
        this.title = title;
        updateViews();
    }

    public void setRoute(String route) {
        this.route = route;
        updateViews();
    }

    /**
     * The description pages: each row's "text" becomes one page.
     */
    public void setSteps(SparseArray<HashMap<String, String>> steps) {
        this.steps = steps;
        updateViews();
    }

    /**
     * The marker's picture is on disk (pics/&lt;appId&gt;/&lt;server_id&gt;.jpg in the mobotex
     * folder, where DownloadPicsService puts it): it is shown if it decodes.
     */
    public void markCached(String serverId) {
        // serverId must not be null. A picture that finishes for a marker no longer shown is
        // ignored: for example, markCached("17") after setMarker moved on to "42" changes nothing.
        if (marker != null && serverId.equals(marker.getServerId())) {
            cachedId = serverId;
            updateViews();
        }
    }

    /** Loading is over. */
    public void onMarkerLoaded() {
        setEnabled(true);
    }

    /** The marker has no description: no pages. */
    public void onNoDescription() {
        // Also drops any pages set before, so an earlier description does not stay.
        steps = new SparseArray<>();
        setEnabled(true);
    }

    /** While disabled the sheet is loading: the progress shows and editing waits. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        updateViews();
    }

    /**
     * Unlike setMarker, this keeps favorites and the enabled flag. With marker null, the star,
     * edit button and picture are hidden.
     */
    public void clear() {
        marker = null;
        title = "";
        route = "";
        cachedId = null;
        steps = new SparseArray<>();
        updateViews();
    }

    private void updateViews() {
        // Before onCreateView, or once detached, there is nothing to draw. The fields keep their
        // values for the next call.
        if (titleText == null || getContext() == null) return;
        titleText.setText(title);
        routeText.setText(route);
        // MarkerLoader gives the name as the route too: it is not shown twice.
        routeText.setVisibility(route == null || route.isEmpty() || route.equals(title) ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(enabled ? View.GONE : View.VISIBLE);
        // Editing needs both a finished load and a marker.
        editButton.setEnabled(enabled && marker != null);
        if (marker != null && favorites == null) {
            // Read once a marker: its star, with the list rows' toggle, and whether it is a
            // user point.
            favorites = new FavoriteHelper(getContext());
            favorites.setOnClickListenerFromMarkers(favoriteButton, marker.getRow(), null, null, false);
            favoriteButton.setImageResource(favorites.checkObjectIdInDBFast(marker.getServerId())
                    ? R.drawable.ic_star_black_36dp : R.drawable.ic_star_border_black_36dp);
            UserTable userTable = new UserTable(getContext());
            // user_point is compared with the string "1". Any matching row makes this a user
            // point, so duplicate rows change nothing.
            userPoint = userTable.select(new String[]{"id"}, "server_id=? AND user_point=?",
                    new String[]{marker.getServerId(), "1"}).size() > 0;
            // The table is opened for this one query only and closed right after.
            userTable.closeDatabase();
        }
        favoriteButton.setVisibility(marker == null ? View.GONE : View.VISIBLE);
        editButton.setVisibility(marker != null && userPoint ? View.VISIBLE : View.GONE);
        // The path comes from MarkerLoader.picture, using the current app id and the cached
        // server_id.
        File picture = cachedId == null ? null : MarkerLoader.picture(getContext(),
                new Settings().getAppId(getContext()), cachedId);
        // A download that failed may have left a file that is no picture: it is not shown.
        Bitmap bitmap = picture != null && picture.exists() ? BitmapFactory.decodeFile(picture.getPath()) : null;
        if (bitmap != null) {
            photo.setImageBitmap(bitmap);
            photo.setVisibility(View.VISIBLE);
        } else {
            // The old bitmap is cleared so that a previous marker's picture never shows under the
            // new one.
            photo.setImageDrawable(null);
            photo.setVisibility(View.GONE);
        }
        if (pager != null) {
            // Because getItemPosition returns POSITION_NONE, this rebuilds every page from the
            // current steps.
            pager.getAdapter().notifyDataSetChanged();
            // With no steps the pager is hidden, as after onNoDescription.
            pager.setVisibility(steps.size() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Pages follow the steps array by index, not by its keys.
     */
    private class PagesAdapter extends FragmentStatePagerAdapter {
        PagesAdapter() {
            super(getChildFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            // valueAt takes the entry at that index in key order, so the keys need not run 0..n-1.
            // A row without "text" gives a page with null text.
            return InfoWindowPagerFragment.newInstance(steps.valueAt(position).get("text"));
        }

        /** New pages and those the system restored after a recreation get the callback. */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            InfoWindowPagerFragment page = (InfoWindowPagerFragment) super.instantiateItem(container, position);
            page.setCallback(callback);
            return page;
        }

        @Override
        public int getCount() {
            return steps.size();
        }

        /** Pages are rebuilt whenever the steps change. */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return PagerAdapter.POSITION_NONE;
        }
    }
}
