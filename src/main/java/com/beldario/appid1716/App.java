/*
 * Initializes the static Prefs helper with the application context once per process, before any
 * activity's onCreate runs.
 */
package com.beldario.appid1716;

import android.app.Application;

import com.beldario.appid1716.helper.Prefs;

/**
 * Hands the application context to the static helpers (Prefs, which AllInOne uses too) before any screen starts.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Prefs.init(this);
    }
}
