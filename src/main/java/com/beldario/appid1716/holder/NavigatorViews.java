/*
 * Immutable holder for the navigator panel's twelve views, filled by a single constructor call so
 * later code reads fields instead of searching the layout again. Every field is final and set only
 * here. Whether any of them may be null depends on the lookup the caller did, not on this class.
 */
package com.beldario.appid1716.holder;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The views of the navigator panel, found once in NavigatorFragment.onCreateView.
 */
public class NavigatorViews {
    public final Button goButton;
    public final Button cancelButton;
    public final LinearLayout prepareRoot;
    public final FrameLayout hintsRoot;
    public final TextView totalDistanceText;
    public final TextView nextHintDistanceText;
    public final TextView nextHintText;
    public final ProgressBar nextHintLoader;
    public final LinearLayout navigatorRoot;
    public final LinearLayout reloadRoot;
    public final ImageView hintIcon;
    public final TextView remainingText;

    public NavigatorViews(Button goButton, Button cancelButton, LinearLayout prepareRoot, FrameLayout hintsRoot,
                          TextView totalDistanceText, TextView nextHintDistanceText, TextView nextHintText,
                          ProgressBar nextHintLoader, LinearLayout navigatorRoot, LinearLayout reloadRoot,
                          ImageView hintIcon, TextView remainingText) {
        // Arguments are stored in the order given. The list has several TextView and LinearLayout
        // parameters of the same type, so swapping two of them still compiles but wires the wrong
        // view into the field.
        this.goButton = goButton;
        this.cancelButton = cancelButton;
        this.prepareRoot = prepareRoot;
        this.hintsRoot = hintsRoot;
        this.totalDistanceText = totalDistanceText;
        this.nextHintDistanceText = nextHintDistanceText;
        this.nextHintText = nextHintText;
        this.nextHintLoader = nextHintLoader;
        this.navigatorRoot = navigatorRoot;
        this.reloadRoot = reloadRoot;
        this.hintIcon = hintIcon;
        this.remainingText = remainingText;
    }
}
