/*
 * Route-entry panel with from and to buttons, a car/walk toggle, a swap button and a generate
 * button, plus a bottom sheet that offers three ways to pick a point. Tapping from or to opens the
 * sheet and records which field is being filled. A sheet row then reports the choice to the host
 * through NavigationListener and hides the sheet. The host fills the labels through setFromLabel
 * and setToLabel, or through setFromAddress and setToAddress before the view exists. The panel
 * slides in from above once its view is created, and slides out on close or after a generate that
 * the host does not keep open.
 */
package com.beldario.appid1716.fragment;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beldario.appid1716.R;
import com.beldario.appid1716.adapters.RouteInputAdapter;
import com.beldario.appid1716.callbacks.NavigationListener;
import com.beldario.appid1716.helper.Prefs;
import com.beldario.appid1716.recycler.RecyclerItemClickListener;

public class DirectionsFragment extends Fragment implements View.OnClickListener {

    /**
     * Controls the pick-method sheet; with a peek height of 0 the collapsed sheet takes no visible
     * space.
     */
    private BottomSheetBehavior sheetBehavior;
    private NavigationListener directionsListener;
    /**
     * Applied to the drawer layout in onCreateView, so setDrawerColor must be called before the
     * view is created; 0 is transparent.
     */
    private int backgroundColor = 0;
    private Button fromButton;
    private Button toButton;
    /**
     * Which field the sheet is filling, true for from and false for to; passed to every pick
     * callback.
     */
    private boolean fromFieldSelected = false;
    /**
     * Dimmed backdrop shown together with the sheet; tapping it hides the sheet.
     */
    private View underDrawer;
    private ImageView carIcon;
    private ImageView walkIcon;
    private LinearLayout drawerLayout;
    /**
     * Pixel offset from which the drawer slides in; 0 until onCreateView computes it.
     */
    private int drawerPeekHeight = 0;
    /**
     * Applied when the view is built; an empty string keeps the layout's own button text.
     */
    private String fromAddress = "";
    private String toAddress = "";
    private boolean loadHistory = true;
    private Button generateButton;

    public DirectionsFragment() {
    }

    @Override
    public void onAttach(Context context) {
        Log.d("GetDirectionFragment", "onAttach");
        super.onAttach(context);
        try {
            this.directionsListener = (NavigationListener) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NavigationListener");
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        openDrawer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.get_directions_fragment, container, false);

        View closeButton = view.findViewById(R.id.get_directions_drawer_close);
        closeButton.setOnClickListener(this);

        underDrawer = view.findViewById(R.id.get_directions_drawer_black_fon);
        underDrawer.setOnClickListener(this);

        RecyclerView modesRv = view.findViewById(R.id.get_directions_drawer_rv);

        modesRv.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), modesRv, new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                // Sheet rows map by position: 0 is my location, 1 is search, 2 is favorites, and
                // any other position only hides the sheet.
                if (position == 0) {
                    directionsListener.onPickMyLocation(fromFieldSelected);
                }
                if (position == 1) {
                    directionsListener.onPickFromSearch(fromFieldSelected);
                }
                if (position == 2) {
                    directionsListener.onPickFavorite(fromFieldSelected);
                }

                hideDrawer();
            }

            @Override
            public void onItemLongPress(View view, int position) {

            }
        }));

        RouteInputAdapter modesAdapter = new RouteInputAdapter(getContext());
        modesRv.setAdapter(modesAdapter);

        // The recycler view itself is the bottom sheet; a zero peek height keeps it out of sight
        // until openSearch expands it.
        sheetBehavior = BottomSheetBehavior.from(modesRv);
        sheetBehavior.setPeekHeight(0);

        drawerLayout = view.findViewById(R.id.get_directions_drawer_ll);

        drawerLayout.setBackgroundColor(backgroundColor);
        // Stays hidden until openDrawer places it above its final position and makes it visible.
        drawerLayout.setVisibility(View.GONE);

        walkIcon = view.findViewById(R.id.get_directions_drawer_walk);
        carIcon = view.findViewById(R.id.get_directions_drawer_car);

        carIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectCarRoute();
            }
        });

        walkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectFootRoute();
            }
        });

        fromButton = view.findViewById(R.id.get_directions_drawer_from);

        if (!fromAddress.isEmpty()) {
            fromButton.setText(fromAddress);
        }

        toButton = view.findViewById(R.id.get_directions_drawer_to);

        if (!toAddress.isEmpty()) {
            toButton.setText(toAddress);
        }

        generateButton = view.findViewById(R.id.get_directions_drawer_generate);

        ImageView swapButton = view.findViewById(R.id.get_directions_drawer_change);

        // The swap button may be absent from the layout, so it is wired only when found.
        if (swapButton != null) {
            swapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    directionsListener.onSwapPoints();
                }
            });
        }

        setupFromButton();
        setupToButton();

        generateButton.setOnClickListener(this);

        Log.d("GetDirectionFragment", "isLoadHistory: " + loadHistory);

        // When loadHistory is set, the listener's onStart and onStop are called one after the
        // other while the view is created.
        if (loadHistory) {
            directionsListener.onStart();
            directionsListener.onStop();
        }

        // Restores the stored route type, and selecting it writes the same value back to Prefs.
        if (Prefs.isRouteTypeFoot()) {
            selectFootRoute();
        } else {
            selectCarRoute();
        }

        // 190 dp converted to pixels for the current density; at a density of 2.0 this gives 380
        // px.
        int heightInDp = 190;

        Resources r = getContext().getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightInDp, r.getDisplayMetrics());

        drawerPeekHeight = (int) px;

        return view;
    }

    private void selectCarRoute() {
        // The chosen mode is drawn fully opaque at 255 and the other dimmed to 130 of 255; Prefs
        // stores false for car and true for foot.
        carIcon.setAlpha(255);
        walkIcon.setAlpha(130);

        Prefs.setRouteType(false);
    }

    private void selectFootRoute() {
        carIcon.setAlpha(130);
        walkIcon.setAlpha(255);

        Log.d("GetDirectionFragment", "foot");

        Prefs.setRouteType(true);
    }

    /**
     * Records the target field, shows the backdrop and expands the sheet.
     */
    public void openSearch(boolean fromFieldSelected) {
        this.fromFieldSelected = fromFieldSelected;
        underDrawer.setVisibility(View.VISIBLE);
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Notifies the host first, then hides the backdrop and collapses the sheet to its zero peek
     * height.
     */
    public void hideDrawer() {
        directionsListener.onSheetHidden();
        underDrawer.setVisibility(View.GONE);
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Does nothing before the view exists; setToAddress covers that case.
     */
    public void setToLabel(String address) {
        if (toButton != null) {
            toButton.setText(address);
        }
    }

    public void setFromLabel(String address) {
        if (fromButton != null) {
            fromButton.setText(address);
        }
    }

    private void setupToButton() {
        toButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSearch(false);
            }
        });
    }

    private void setupFromButton() {
        fromButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSearch(true);
            }
        });
    }

    public void closeDrawer() {
        // Slides the drawer up by its own height in 250 ms and sends onDrawerClosed at the end.
        // Each method sets its own listener on the shared animator, so onDrawerClosed never fires
        // after openDrawer.
        drawerLayout
                .animate()
                .setDuration(250)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        directionsListener.onDrawerClosed();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .translationY(-drawerLayout.getHeight());
    }

    /**
     * Starts the drawer drawerPeekHeight pixels above its place and slides it down to 0 over 250
     * ms. Its listener has only empty callbacks and replaces any listener that closeDrawer set on
     * the same animator.
     */
    public void openDrawer() {
        drawerLayout.setTranslationY(-drawerPeekHeight);
        drawerLayout.setVisibility(View.VISIBLE);
        drawerLayout
                .animate()
                .setDuration(250)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .translationY(0);
    }

    public void setDrawerColor(int color) {
        backgroundColor = color;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.get_directions_drawer_black_fon) {
            hideDrawer();
        }

        if (view.getId() == R.id.get_directions_drawer_close) {
            closeDrawer();
        }

        if (view.getId() == R.id.get_directions_drawer_generate) {
            // Generate closes the drawer only when the listener does not keep the form open.
            if (!directionsListener.onGenerate()) {
                closeDrawer();
            }
        }
    }

    /**
     * Read only in onCreateView; once the view exists, setFromLabel changes the text.
     */
    public void setFromAddress(String address) {
        this.fromAddress = address;
    }

    public void setToAddress(String address) {
        this.toAddress = address;
    }

    /**
     * Read only in onCreateView, where it decides whether onStart and onStop are sent.
     */
    public void setLoadHistory(boolean isLoadHistory) {
        this.loadHistory = isLoadHistory;
    }
}
