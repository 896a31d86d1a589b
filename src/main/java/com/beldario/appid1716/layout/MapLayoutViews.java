/*
 * Immutable holder for the nineteen views of the main map screen, built once so the map activity
 * reaches its buttons, containers, toolbar, search list and ad slot through fields. All fields are
 * final and assigned only in the constructor, so a view later swapped in the layout is not
 * reflected here.
 */
package com.beldario.appid1716.layout;

import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1716.views.BigCircleView;
import com.beldario.appid1716.views.SmallCircleView;

/**
 * The views of the main map screen (drawer_n_activity), found once by MapBaseActivity.
 * `mapContainer` (open_gl_map_container) holds the map view.
 */
public class MapLayoutViews {
    /**
     * The four round controls share the BigCircleView type. Compass and 3D share SmallCircleView,
     * and each of them also has its own container further down.
     */
    public final BigCircleView plusButton;
    public final BigCircleView minusButton;
    public final BigCircleView circleButton;
    public final BigCircleView myPositionButton;
    public final SmallCircleView compassButton;
    public final SmallCircleView threeDButton;
    public final CardView relationsCard;
    public final Button relationsBackButton;
    public final LinearLayout bigCirclesLayout;
    public final TextView licenseText;
    public final FrameLayout mapContainer;
    public final FrameLayout compassContainer;
    public final FrameLayout threeDContainer;
    public final Toolbar toolbar;
    public final CoordinatorLayout main;
    public final FrameLayout mapFrameContainer;
    public final ListView searchResults;
    public final TextView noResultText;
    public final FrameLayout adContainer;

    public MapLayoutViews(BigCircleView plusButton, BigCircleView minusButton, BigCircleView circleButton,
                          BigCircleView myPositionButton, SmallCircleView compassButton,
                          SmallCircleView threeDButton, CardView relationsCard, Button relationsBackButton,
                          LinearLayout bigCirclesLayout, TextView licenseText, FrameLayout mapContainer,
                          FrameLayout compassContainer, FrameLayout threeDContainer, Toolbar toolbar,
                          CoordinatorLayout main, FrameLayout mapFrameContainer, ListView searchResults,
                          TextView noResultText, FrameLayout adContainer) {
        // Assignments follow the parameter order. Many arguments share a type (five FrameLayout,
        // four BigCircleView), so a call with two of them swapped still compiles but binds the
        // wrong views.
        this.plusButton = plusButton;
        this.minusButton = minusButton;
        this.circleButton = circleButton;
        this.myPositionButton = myPositionButton;
        this.compassButton = compassButton;
        this.threeDButton = threeDButton;
        this.relationsCard = relationsCard;
        this.relationsBackButton = relationsBackButton;
        this.bigCirclesLayout = bigCirclesLayout;
        this.licenseText = licenseText;
        this.mapContainer = mapContainer;
        this.compassContainer = compassContainer;
        this.threeDContainer = threeDContainer;
        this.toolbar = toolbar;
        this.main = main;
        this.mapFrameContainer = mapFrameContainer;
        this.searchResults = searchResults;
        this.noResultText = noResultText;
        this.adContainer = adContainer;
    }
}
