package com.beldario.appid1716;

import android.app.Application;

import com.beldario.appid1716.helper.AllInOne;
import com.beldario.appid1716.helper.Prefs;

/**
 * Hands the application context to the static helpers before any screen starts.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Prefs.init(this);
        AllInOne.init(this);
    }
}
