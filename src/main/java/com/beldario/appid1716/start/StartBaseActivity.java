/*
 * Carries the start on after the menu JSON: continueStart hands over to checkDbUpdate, and
 * onDownloadError ends every progress display and still opens the main screen.
 */
package com.beldario.appid1716.start;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

/**
 * The start steps that follow the menu json: the database check and the reply to a failed
 * database download.
 *
 * @see StartJsonActivity
 */
public class StartBaseActivity extends StartInitActivity {

    /**
     * Called once the menu json is settled (serverJson, possibly null).
     */
    protected void continueStart() {
        Log.d("StartBaseActivity", "continueStart");
        checkDbUpdate();
    }

    /**
     * StartDownloadReceiver reports a failed database download: the user is told and the app goes
     * on with the database it has.
     */
    public void onDownloadError() {
        Log.d("StartBaseActivity", "onDownloadError");
        progressManager.stopProgress();
        dbProgressBar.setVisibility(View.GONE);
        dbProgressText.setVisibility(View.GONE);
        Toast.makeText(this, "Error. The data could not be downloaded.", Toast.LENGTH_LONG).show();
        // Opened after the toast, so the start goes on with the database already present instead
        // of stopping.
        openMainScreen();
    }
}
