/*
 * Shows the about screen in the language saved in preferences, with the action bar's up arrow
 * closing it. A long press on the version text flips the global turn-hint flag kept in Prefs and
 * reports the new state in a toast.
 */
package com.beldario.appid1716;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid1716.activities.BaseActivity2;
import com.beldario.appid1716.helper.MyContextWrapper;
import com.beldario.appid1716.helper.MyPreferencesManager;
import com.beldario.appid1716.helper.Prefs;

public class AboutActivity extends BaseActivity2 {
    @Override
    protected void attachBaseContext(Context newBase) {
        // The saved language is read here because no activity context exists yet. A non-empty
        // value wraps newBase in that locale before it is attached; an empty one keeps the device
        // locale.
        myPreferencesManager = new MyPreferencesManager(newBase);
        String appLocale = myPreferencesManager.loadStringPreferences("user_lang_pref");
        if (!appLocale.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(newBase, appLocale));
        }else{
            super.attachBaseContext(newBase);
        }
    }
    @Override
    public void setTag() {
        TAG = "AboutActivity";
    }

    @Override
    public void setActionBarTitle() {

    }
    @Override
    public void onResume(){
        super.onResume();

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        // Home shown as up arrives in onOptionsItemSelected as android.R.id.home, which closes the
        // screen.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.wiki_about));

        // Long press on the version text toggles turn hints
        TextView version = findViewById(R.id.textView17);
        version.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The toast names the state after the flip, so every long press alternates between
                // the two messages.
                if(Prefs.isTurnEnabled()) {
                    Prefs.setIsTurnEnabled(false);
                    Toast.makeText(AboutActivity.this, "Turn hints disabled", Toast.LENGTH_LONG).show();
                }else{
                    Prefs.setIsTurnEnabled(true);
                    Toast.makeText(AboutActivity.this, "Turn hints enabled", Toast.LENGTH_LONG).show();

                }
                // Returning false reports the long click as not consumed.
                return false;
            }
        });

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // After finishing, the item still goes to the superclass handler, whose result is
                // returned.
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


}
