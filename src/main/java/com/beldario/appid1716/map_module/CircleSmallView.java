package com.beldario.appid1716.map_module;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.beldario.appid1716.theme.BackgroundColorProvider;

/**
 * A small dot in the app colour that pops up to point at the favourites.
 */
public class CircleSmallView extends View {

    public CircleSmallView(Context context) {
        super(context);
        init(context);
    }

    public CircleSmallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(new BackgroundColorProvider(context).getColor());
        setBackgroundDrawable(circle);
    }

    /**
     * Makes the dot visible, growing it from nothing to its full size.
     */
    public void showCircleWithAnimate() {
        setScaleX(0f);
        setScaleY(0f);
        setVisibility(VISIBLE);
        animate().scaleX(1f).scaleY(1f).setDuration(300).start();
    }
}
