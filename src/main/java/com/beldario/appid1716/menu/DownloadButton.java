/*
 * A button that works as a three-state machine (startDownload, cancel, delete) driving an
 * offline-map download through a LifecycleListener. setType, setState and setProgress change the
 * state and refresh the label via updateText. The click handler dispatches on the current state,
 * and onDraw paints a translucent bar sized by progress. Both setOnMapDownload and
 * setMyOnClickListener must be called; until then taps do nothing.
 */
package com.beldario.appid1716.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.beldario.appid1716.R;
import com.beldario.appid1716.callbacks.LifecycleListener;

import org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * The offline map button. Its state picks the label and what a tap does:
 * "startDownload" asks the listener to get the map (startDownload), "cancel" stops the download
 * (cancelDownload, then updateDownloadViews), "delete" removes the map folder after a
 * confirmation (then updateDownloadViews). While
 * downloading, the progress (0..100) fills the button and follows the label.
 */
public class DownloadButton extends AppCompatButton {
    private static final String TAG = "DownloadButton";
    public static final String START_DOWNLOAD = "startDownload";
    public static final String CANCEL = "cancel";
    public static final String DELETE = "delete";

    /**
     * Holds one of the three constants. Any other string behaves as startDownload in both
     * updateText and the click handler.
     */
    private String state = START_DOWNLOAD;
    private int progress;
    private boolean isObbMapExist;
    private boolean isMapExists;
    private LifecycleListener listener;
    private final Paint progressPaint = new Paint();

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // White at alpha 80 of 255, so the filled part lightens the background without hiding the
        // label.
        progressPaint.setColor(Color.argb(80, 255, 255, 255));
        // Runs before any setType, so the first label is the download text.
        updateText();
    }

    public void setBackGround(int color) {
        setBackgroundColor(color);
        setTextColor(Color.WHITE);
    }

    public void setOnMapDownload(LifecycleListener listener) {
        this.listener = listener;
    }

    /**
     * In "startDownload" the label says how the map will come: opened when it is on disk,
     * installed from the OBB file, else downloaded.
     */
    public void setType(String type, int progress, boolean isObbMapExist, boolean isMapExists) {
        this.isObbMapExist = isObbMapExist;
        this.isMapExists = isMapExists;
        this.state = type;
        // setProgress also refreshes the label and may switch startDownload to cancel, so the
        // state and flags must be set before it runs.
        setProgress(progress);
    }

    public void setState(String type) {
        this.state = type;
        // Progress is left unchanged, so a cancel label keeps the last percentage shown.
        updateText();
    }

    /**
     * A progress between 0 and 100 means a download runs, so a "startDownload" button turns into
     * "cancel" (e.g. when the screen comes back during a download).
     */
    public void setProgress(int progress) {
        // Clamps the value: 130 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        // Only values strictly between 0 and 100 count as running. A value of 40 switches
        // startDownload to cancel, while 0 or 100 leave startDownload in place.
        if (START_DOWNLOAD.equals(state) && this.progress > 0 && this.progress < 100) {
            state = CANCEL;
        }
        updateText();
        invalidate();
    }

    private void updateText() {
        if (CANCEL.equals(state)) {
            String cancel = getContext().getString(R.string.default_cancel);
            // At 0 the label is the cancel string alone, as right after a download starts; at 37
            // it is the cancel string followed by " 37%".
            setText(progress > 0 ? cancel + " " + progress + "%" : cancel);
        } else if (DELETE.equals(state)) {
            setText(R.string.download_button_delete);
        } else if (isMapExists) {
            setText(R.string.download_button_open);
        } else if (isObbMapExist) {
            setText(R.string.download_button_install);
        } else {
            setText(R.string.download_button_download);
        }
    }

    /**
     * destinationDirectory is the map's folder, removed in the "delete" state.
     */
    public void setMyOnClickListener(final Activity activity, final File destinationDirectory) {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "click: " + state);
                // Taps before setOnMapDownload are ignored in every state.
                if (listener == null) return;
                if (CANCEL.equals(state)) {
                    listener.cancelDownload();
                    listener.updateDownloadViews();
                } else if (DELETE.equals(state)) {
                    new AlertDialog.Builder(activity)
                            .setMessage(R.string.download_button_delete_q)
                            .setPositiveButton(R.string.download_button_delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // deleteQuietly reports failure instead of throwing and does
                                    // nothing for a missing folder. The button therefore returns
                                    // to startDownload even if nothing was removed.
                                    FileUtils.deleteQuietly(destinationDirectory);
                                    // isMapExists becomes false, so the label turns to install or
                                    // download depending on the OBB flag.
                                    setType(START_DOWNLOAD, 0, isObbMapExist, false);
                                    listener.updateDownloadViews();
                                }
                            })
                            .setNegativeButton(R.string.default_cancel, null)
                            .show();
                } else {
                    listener.startDownload();
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (CANCEL.equals(state) && progress > 0) {
            // A 400 px wide button at 25% fills 0 to 100 px. The bar is drawn before super.onDraw,
            // so the text stays on top of it.
            canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), progressPaint);
        }
        super.onDraw(canvas);
    }
}
