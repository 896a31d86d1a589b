/*
 * Drives turn-by-turn hints during route navigation. The host activity must implement
 * NavigationCallback; it supplies instructions, route checks and speech, and calls updateLocation
 * with each new fix. Before the user presses Go, the prepare panel is shown. After that,
 * updateLocation finds the nearest instruction, measures the distance to it and the remaining
 * route length, and either shows the reload panel when the user is off route or updates the hint
 * views. Two sets remember which instructions were already spoken, so each is announced at most
 * once near the turn and once about 300 m ahead. applyArguments clears them and restores the
 * started flag after recreation.
 */
package com.beldario.appid1716.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionList;
import com.beldario.appid1716.R;
import com.beldario.appid1716.callbacks.NavigationCallback;
import com.beldario.appid1716.helper.DirectionsLang;
import com.beldario.appid1716.helper.LogUtils;
import com.beldario.appid1716.holder.NavigatorViews;

import java.util.HashSet;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link NavigatorFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NavigatorFragment extends Fragment implements View.OnClickListener {
    /**
     * Holder for the views bound in onCreateView; it is null until then, so updateLocation and
     * applyArguments need the view created first.
     */
    private NavigatorViews views;
    private NavigationCallback listener;
    /**
     * Last location passed to updateLocation, stored even before navigation starts; the reload
     * button needs it to be non-null.
     */
    private Location location;
    /**
     * Set by the Go button or restored from saved state; updateLocation shows nothing while it is
     * false.
     */
    private boolean started = false;
    /**
     * Instructions already spoken inside 75 m; an entry stays until applyArguments clears the set.
     */
    private HashSet<Instruction> announcedInstructions = new HashSet<>();
    /**
     * Instructions already given the advance announcement in the 250–350 m window.
     */
    private HashSet<Instruction> preAnnounced = new HashSet<>();

    public static NavigatorFragment newInstance(double directDistance, int titleColor, int statusBarHeight) {
        NavigatorFragment fragment = new NavigatorFragment();
        Bundle args = new Bundle();
        args.putDouble("distance", directDistance);
        args.putInt("titleColor", titleColor);
        args.putInt("statusBarHeight", statusBarHeight);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        Log.d("NavigatorFragment", "onAttach");
        super.onAttach(context);
        try {
            // The host activity must implement NavigationCallback; otherwise attaching fails with
            // a ClassCastException naming the context.
            listener = (NavigationCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NavigationCallback");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.navigator, container, false);

        Button go = v.findViewById(R.id.navigator_go);
        go.setOnClickListener(this);
        Button cancel = v.findViewById(R.id.navigator_cancel);
        cancel.setOnClickListener(this);

        LinearLayout navigatorPrepare = v.findViewById(R.id.navigator_prepare_root);
        FrameLayout navigatorHints = v.findViewById(R.id.navigator_hints_root);
        TextView distanceTV = v.findViewById(R.id.navigator_total_distance);
        TextView distanceHintTV = v.findViewById(R.id.navigator_next_hint_dist);
        TextView textHintTV = v.findViewById(R.id.navigator_next_hint_text);
        ProgressBar nextHintLoader = v.findViewById(R.id.navigator_next_hint_loader);
        ImageButton navigatorClose = v.findViewById(R.id.navigator_close);
        navigatorClose.setOnClickListener(this);
        Button reload = v.findViewById(R.id.navigator_reload);
        reload.setOnClickListener(this);
        LinearLayout reloadRoot = v.findViewById(R.id.navigator_reload_root);
        LinearLayout navigatorRoot = v.findViewById(R.id.navigator_root);
        ImageView hint = v.findViewById(R.id.navigator_hint_iv);
        TextView remaining = v.findViewById(R.id.navigator_info_distance);

        views = new NavigatorViews(go, cancel, navigatorPrepare, navigatorHints, distanceTV, distanceHintTV, textHintTV, nextHintLoader, navigatorRoot, reloadRoot, hint, remaining);

        // Runs after views is built because applyArguments writes into those views and may restart
        // navigation from saved state.
        applyArguments(savedInstanceState);

        return v;
    }

    /**
     * Shows the nearest route instruction while the user location is near the route,
     * otherwise shows the reload panel.
     *
     * @param location Current user location
     */
    public void updateLocation(final Location location) {
        this.location = location;
        // The instruction list is fetched on every call, so a new route from the host is picked up
        // on the next fix.
        InstructionList instructions = listener.getInstructions();
        if (started && instructions != null && !instructions.isEmpty()) {
            if (location != null) {
                // The third argument is the search limit passed to GraphHopper's find; a null
                // result leaves the views unchanged.
                Instruction instruction = instructions.find(location.getLatitude(), location.getLongitude(), 3000);
                if (instruction != null) {
                    float distanceHint = distanceToInstruction(instruction, location);
                    double remainingDistance = remainingDistance(instruction, instructions, distanceHint);
                    LogUtils.debug("NavigatorFragment", "instruction: " + instruction.toString());
                    LogUtils.debug("NavigatorFragment", "sign: " + instruction.getSign());
                    // Off route, only the reload panel is toggled; the hint text, distance and
                    // icon keep their last values.
                    if (!listener.isNearRoute(location)) {
                        views.reloadRoot.setVisibility(View.VISIBLE);
                    } else {
                        views.reloadRoot.setVisibility(View.GONE);
                        String description = instruction.getTurnDescription(new DirectionsLang(getContext()));
                        showInstruction(description, distanceHint, instruction, remainingDistance);
                    }
                }
            }
        }
    }

    /**
     * Adds the distance to the current instruction's start to the distances of that instruction
     * and every later one in list order. Example: 120 m to the current instruction, with
     * instructions of 500, 300 and 200 m and the current one second, gives 120 + 300 + 200 = 620
     * m. Matching uses equals and starts at the first match; if nothing matches, only the distance
     * to the instruction is returned.
     */
    private double remainingDistance(Instruction currentInstruction, InstructionList instructions, float distanceToInstruction) {
        double remaining = distanceToInstruction;
        boolean startCount = false;
        for (Instruction instruction : instructions) {
            if (instruction.equals(currentInstruction)) {
                startCount = true;
            }
            if (startCount) {
                remaining += instruction.getDistance();
            }
        }
        return remaining;
    }

    /**
     * @param instruction next route instruction
     * @param loc         current user location
     * @return Distance to next hint in meters, or -1 if the instruction has no points
     */
    private float distanceToInstruction(final Instruction instruction, final Location loc) {
        float distance;
        if (instruction.getPoints().size() > 0) {
            // The provider string only labels the Location. Only its coordinates, taken from the
            // instruction's first point, matter to distanceTo, which returns meters.
            Location startLoc = new Location("toLocation");
            startLoc.setLatitude(instruction.getPoints().getLatitude(0));
            startLoc.setLongitude(instruction.getPoints().getLongitude(0));
            distance = startLoc.distanceTo(loc);
        } else {
            distance = -1;
        }
        return distance;
    }

    private void showInstruction(final String hint, final double distance, final Instruction instruction, double remaining) {
        views.nextHintLoader.setVisibility(View.GONE);
        views.nextHintText.setText(hint);
        views.nextHintDistanceText.setVisibility(View.VISIBLE);
        views.nextHintDistanceText.setText(formatDistance(distance));
        views.remainingText.setText(formatDistance(remaining));

        views.hintIcon.setImageDrawable(turnIcon(instruction.getSign()));

        //announce instruction
        if (distance < 75 && !announcedInstructions.contains(instruction)) {
            // Reached when the distance is under 75 m and the instruction has not been spoken yet.
            // A -1 distance from an instruction with no points also falls below 75, so such an
            // instruction is spoken on its first update. Recording it here keeps it from repeating
            // on later fixes.
            announcedInstructions.add(instruction);
            listener.speak(hint);
            // Announcing the finish instruction also ends navigation right after it is spoken.
            if (instruction.getSign() == Instruction.FINISH) {
                listener.stopNavigation();
            }
        }

        // pre announce 300 meters
        if (distance > 250 && distance < 350 && !preAnnounced.contains(instruction)) {
            // The 100 m window around 300 m lets a fix that skips the exact mark still trigger the
            // advance announcement. Both bounds are exclusive, and the instruction is recorded so
            // the announcement fires once.
            preAnnounced.add(instruction);
            // Only the Russian locale gets a spoken distance prefix; other languages repeat the
            // plain hint.
            if (Locale.getDefault().getLanguage().equals("ru")) {
                listener.speak("Через 300 метров " + hint);
            } else {
                listener.speak(hint);
            }
        }

    }

    /**
     * Maps GraphHopper turn signs to arrow drawables. Any other sign, including the finish, yields
     * null, which clears the icon.
     */
    private Drawable turnIcon(int sign) {
        Drawable icon;
        switch (sign) {
            case Instruction.TURN_SHARP_LEFT:
                icon = getResources().getDrawable(R.drawable.sharp_left);
                break;
            case Instruction.TURN_LEFT:
                icon = getResources().getDrawable(R.drawable.left);
                break;
            case Instruction.TURN_SLIGHT_LEFT:
                icon = getResources().getDrawable(R.drawable.slight_left);
                break;
            case Instruction.CONTINUE_ON_STREET:
                icon = getResources().getDrawable(R.drawable.ahead);
                break;
            case Instruction.TURN_SLIGHT_RIGHT:
                icon = getResources().getDrawable(R.drawable.slight_right);
                break;
            case Instruction.TURN_RIGHT:
                icon = getResources().getDrawable(R.drawable.right);
                break;
            case Instruction.TURN_SHARP_RIGHT:
                icon = getResources().getDrawable(R.drawable.sharp_right);
                break;
            default:
                icon = null;
        }
        return icon;
    }

    /**
     * Above 1000 m the value is shown in kilometers with two decimals, otherwise in whole meters.
     * Example: 1500 becomes "1.50" plus the km abbreviation. Both 1000 and 999.6 print "1000" plus
     * the meter abbreviation, since the test is strictly greater and %.0f rounds.
     */
    private String formatDistance(double dist) {
        if (dist > 1000) {
            return String.format(Locale.getDefault(), "%.2f %s", dist / 1000, getString(R.string.km_abbr));
        }
        return String.format(Locale.getDefault(), "%.0f %s", dist, getString(R.string.m_abbr));
    }

    /**
     * Public so the host can re-apply the arguments after onCreateView; it resets both
     * announcement sets, so spoken hints may repeat after a call.
     */
    public void applyArguments(final Bundle state) {
        announcedInstructions.clear();
        preAnnounced.clear();
        Bundle args = getArguments();
        if (args != null) {
            double directDistance = args.getDouble("distance");
            int titleColor = args.getInt("titleColor");
            int statusBarHeight = args.getInt("statusBarHeight");
            LogUtils.debug("NavigatorFragment", "statusBarHeight: " + statusBarHeight);
            // The stored distance is printed with the km abbreviation as given, with no unit
            // conversion.
            views.totalDistanceText.setText(String.format(Locale.getDefault(), "%.2f %s", directDistance, getString(R.string.km_abbr)));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The cast requires the navigator root to sit directly in a CoordinatorLayout. A
                // top margin equal to the status bar height keeps the panel below the status bar
                // on KitKat and later.
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) views.navigatorRoot.getLayoutParams();
                params.setMargins(0, statusBarHeight, 0, 0);
                views.navigatorRoot.setLayoutParams(params);
            }
            views.hintsRoot.setBackgroundColor(titleColor);
        }
        if (state != null) {
            // A missing key yields false, so navigation resumes only if onSaveInstanceState
            // recorded it as started.
            started = state.getBoolean("isStarted");
            if (started) {
                startNavigation();
            }
        }
    }

    private void showRoute() {
        views.prepareRoot.setVisibility(View.GONE);
        views.hintsRoot.setVisibility(View.VISIBLE);
    }

    private void startNavigation() {
        showRoute();
        // Uses the host's current location so hints appear at once instead of waiting for the next
        // fix.
        updateLocation(listener.getLocation());
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.navigator_go:
                started = true;
                startNavigation();
                break;
            case R.id.navigator_close:
            case R.id.navigator_cancel:
                // Speech is turned off before navigation stops, so nothing more is spoken.
                listener.setSpeaking(false);
                listener.stopNavigation();
                break;
            case R.id.navigator_reload:
                if (location != null) {
                    // The current navigation stops before following is enabled and a new route is
                    // requested from the current location.
                    listener.stopNavigation();
                    listener.setFollowing(true);
                    listener.rerouteFromLocation();
                } else {
                    Toast.makeText(getContext(), "Error. Location is empty.", Toast.LENGTH_SHORT).show();
                }

        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        LogUtils.debug("NavigatorFragment", "onSaveInstanceState");
        // applyArguments reads this back under the same key.
        outState.putBoolean("isStarted", started);
    }
}
