/*
 * Starts StartActivity with the boolean extra is_need_easymap_activity set to true, then finishes
 * itself so that going back from the start screen does not return here.
 */
package com.beldario.appid1716.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.beldario.appid1716.start.StartActivity;

/**
 * The launcher: hands over to the start screen, which goes on to the map.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, StartActivity.class);
        intent.putExtra("is_need_easymap_activity", true);
        startActivity(intent);
        finish();
    }
}
