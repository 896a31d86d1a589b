/*
 * An ImageView whose background is a circle drawable tinted to a caller-given colour, switching to
 * a separate pressed-circle drawable while the view is pressed. The constructors only pass through
 * to ImageView, so the tint is applied only when setPressedBackground is called.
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

public class BigCircleView extends ImageView {
    public BigCircleView(Context context) {
        super(context);
    }

    public BigCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BigCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BigCircleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setPressedBackground(int color) {
        // mutate gives this view its own drawable state, so setColor does not recolour other uses
        // of the same circle resource.
        GradientDrawable drawable_normal = (GradientDrawable) getResources().getDrawable(R.drawable.circle).mutate();
        if (drawable_normal != null) {
            drawable_normal.setColor(color);
            GradientDrawable drawable_pressed = (GradientDrawable) getResources().getDrawable(R.drawable.circle_pressed);

            StateListDrawable background = new StateListDrawable();
            // StateListDrawable uses the first state that matches, so the pressed entry must come
            // before WILD_CARD, which matches every state.
            background.addState(new int[]{android.R.attr.state_pressed}, drawable_pressed);
            background.addState(StateSet.WILD_CARD, drawable_normal);

            // setBackground exists only from API 16; older devices use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) this.setBackground(background);
            else this.setBackgroundDrawable(background);
        }
    }
}
