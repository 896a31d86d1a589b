/*
 * wrap sets the default locale and builds a context whose configuration carries that locale, then
 * wraps that context.
 */
package com.beldario.appid1716.helper;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * A context whose resources use a chosen language; activities wrap their base context with it in
 * attachBaseContext.
 */
public class MyContextWrapper extends ContextWrapper {

    public MyContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, String language) {
        Locale locale = new Locale(language);
        // This changes Locale.getDefault for the whole process, which Helper.getPersistLang falls
        // back to.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        // From API 17 a new configuration context is made and the base resources stay untouched.
        // Older versions change the shared resources in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
            context = context.createConfigurationContext(config);
        } else {
            config.locale = locale;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
        return new MyContextWrapper(context);
    }
}
