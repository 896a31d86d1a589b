/*
 * Looks both colours up through ContextCompat on every call, with no caching, so they follow the
 * context's current resources; the provider keeps the given context for its whole life.
 */
package com.beldario.appid1716.theme;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.beldario.appid1716.R;

/**
 * The app's colours, read from the colour resources: getColor() is the primary colour,
 * getBackgroundColor() its darker background variant.
 */
public class BackgroundColorProvider {
    private final Context context;

    public BackgroundColorProvider(Context context) {
        this.context = context;
    }

    public int getColor() {
        return ContextCompat.getColor(context, R.color.app_primary);
    }

    public int getBackgroundColor() {
        return ContextCompat.getColor(context, R.color.app_background);
    }
}
