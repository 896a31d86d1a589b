/*
 * A CircleView that adds a pop-in. The scale is reset to zero before the view becomes visible,
 * then animated to full size over 300 ms.
 */
package com.beldario.appid1716.map_module;

import android.content.Context;

/**
 * A small dot in the app colour that pops up to point at the favourites.
 */
public class CircleSmallView extends CircleView {

    public CircleSmallView(Context context) {
        super(context);
    }

    /**
     * Makes the dot visible, growing it from nothing to its full size.
     */
    public void showCircleWithAnimate() {
        // Resetting the scale first makes a dot that is already showing pop in again instead of
        // staying at full size.
        setScaleX(0f);
        setScaleY(0f);
        setVisibility(VISIBLE);
        animate().scaleX(1f).scaleY(1f).setDuration(300).start();
    }
}
