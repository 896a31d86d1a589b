/*
 * Lets the user rename a Marker received as the serializable "marker" extra and returns it through
 * setResult. Enter on the name field and the save button both lead to saveAndFinish. The close
 * icon clears the field without leaving. The toolbar is set as the action bar first, then given
 * the up arrow, the background colour from BackgroundColorProvider, no title and no elevation.
 */
package com.beldario.appid1716.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.beldario.appid1716.R;
import com.beldario.appid1716.helper.MyContextWrapper;
import com.beldario.appid1716.helper.MyPreferencesManager;
import com.beldario.appid1716.objects.Marker;
import com.beldario.appid1716.theme.BackgroundColorProvider;

public class EditPointActivity extends AppCompatActivity {

    /**
     * Stays null when there is no intent or no "marker" extra; saving then returns a null "marker"
     * extra.
     */
    private Marker marker = null;
    private EditText nameField;
    /**
     * Read in onCreate before styleActionBar, which paints the action bar with it.
     */
    private int toolbarColor;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before the activity has a context of its own. A non-empty saved language wraps
        // newBase in that locale; an empty one attaches newBase unchanged.
        MyPreferencesManager preferencesManager = new MyPreferencesManager(newBase);
        String appLocale = preferencesManager.loadStringPreferences("user_lang_pref");
        if (!appLocale.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(newBase, appLocale));
        } else {
            super.attachBaseContext(newBase);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_point);
        BackgroundColorProvider backgroundColorProvider = new BackgroundColorProvider(this);
        toolbarColor = backgroundColorProvider.getColor();
        // Must come before setupHomeIcon and styleActionBar, which both style whatever
        // getSupportActionBar returns.
        setSupportActionBar((Toolbar) findViewById(R.id.edit_point_toolbar));
        Intent intent = getIntent();
        if (intent != null) {
            // The edited marker goes back to the caller through the result intent built in
            // saveAndFinish.
            this.marker = (Marker) intent.getSerializableExtra("marker");
        }
        nameField = findViewById(R.id.edit_point_name);
        nameField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter saves, and returning true consumes it so no line
                // break reaches the text. Every other key and the Enter key-up return false and
                // keep their normal handling.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    saveAndFinish();
                    return true;
                }
                return false;
            }
        });
        if (marker != null) {
            // With no marker the field starts empty.
            nameField.setText(marker.getName());
        }
        // The cursor goes after the name.
        nameField.setSelection(nameField.getText().length());
        ((ImageView) findViewById(R.id.edit_point_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only empties the field; the screen stays open until save or up is pressed.
                nameField.setText("");
            }
        });
        ((Button) findViewById(R.id.edit_point_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAndFinish();
            }
        });
        setupHomeIcon();
        styleActionBar();
    }

    /**
     * Writes the field's current text into the marker, so an emptied field saves an empty name.
     * RESULT_OK is returned every time, even when marker is null.
     */
    private void saveAndFinish() {
        Intent result = new Intent();
        if (marker != null) {
            marker.setName(nameField.getText().toString());
        }
        result.putExtra("marker", marker);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    private void setupHomeIcon() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && actionBar.getThemedContext() != null) {
            // Swaps the default up indicator for the white back arrow.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // Returns false after finishing, so the item does not reach the superclass handler.
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    private void styleActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(toolbarColor));
            // With an empty title and zero elevation, only the up arrow shows on a flat bar in the
            // provider's colour.
            actionBar.setTitle("");
            actionBar.setElevation(0.0F);
        }
    }
}
