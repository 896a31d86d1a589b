/*
 * A TextView with a solid oval background in the colour BackgroundColorProvider gives, centred
 * white text set through setCircleText, and a short sideways shake animation.
 */
package com.beldario.appid1716.map_module;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

import com.beldario.appid1716.theme.BackgroundColorProvider;

/**
 * A round badge in the app colour with a short text, the favourites count.
 */
public class CircleView extends TextView {

    public CircleView(Context context) {
        super(context);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(new BackgroundColorProvider(context).getColor());
        setBackgroundDrawable(circle);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
    }

    public void setCircleText(String text) {
        setText(text);
    }

    /**
     * Shakes the badge sideways for half a second to draw the eye to it.
     */
    public void startVibration() {
        // The distance is 6 dp in pixels, for example 18 px at density 3, so the shake looks the
        // same size on every screen. The keyframes halve the swing near the end and return to 0,
        // so the badge ends where it started.
        float step = 6 * getResources().getDisplayMetrics().density;
        ObjectAnimator shake = ObjectAnimator.ofFloat(this, "translationX", 0, step, -step, step, -step, step / 2, -step / 2, 0);
        shake.setDuration(500);
        shake.start();
    }
}
