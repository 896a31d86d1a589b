/*
 * An ImageView with a circle background tinted to a given colour and a fixed pressed-circle
 * drawable shown while pressed; it matches BigCircleView and also keeps the constructor's context
 * in a field. Each of the four constructors passes its arguments to ImageView and then stores the
 * context.
 */
package com.beldario.appid1716.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.ImageView;

import com.beldario.appid1716.R;

public class SmallCircleView extends ImageView {
    final String tag = "SmallCircleView";
    Context context;
    public SmallCircleView(Context context) {
        super(context);
        setContext(context);
    }

    public SmallCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContext(context);
    }

    public SmallCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setContext(context);
    }

    public SmallCircleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setContext(context);
    }

    /**
     * Every constructor calls this, so context is set before the view is used.
     */
    private void setContext(Context context) {
        this.context = context;
    }

    public void setPressedBackground(int color) {
        // mutate stops setColor from changing the shared circle drawable used by other views.
        GradientDrawable drawable_normal = (GradientDrawable) getResources().getDrawable(R.drawable.circle).mutate();
        if (drawable_normal != null) {
            drawable_normal.setColor(color);
            // The pressed drawable is used as loaded, so it keeps its resource colour whatever
            // colour is passed in.
            GradientDrawable drawable_pressed = (GradientDrawable) getResources().getDrawable(R.drawable.circle_pressed);

            StateListDrawable background = new StateListDrawable();
            // The pressed state is added first because the WILD_CARD entry matches everything and
            // would otherwise always win.
            background.addState(new int[]{android.R.attr.state_pressed}, drawable_pressed);
            background.addState(StateSet.WILD_CARD, drawable_normal);

            // Below API 16 only setBackgroundDrawable is available.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) this.setBackground(background);
            else this.setBackgroundDrawable(background);
        }
    }
}
