/*
 * Tells taps from drags by comparing the ACTION_DOWN and ACTION_UP positions against the system
 * touch slop, then turns a tap into a geographic point and asks RegionBindHelper whether it lies
 * inside the current borders. Outside them, the layer registers itself as the helper's
 * KeyValueListener and starts a region lookup. The answer arrives later in onKeyValue, which reads
 * the stored tapped point to build the switch dialog. The tapped field is the state shared between
 * these two steps, and each new tap overwrites it.
 */
package com.beldario.appid1716.binder_module;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.ViewConfiguration;

import com.beldario.appid1716.R;
import com.beldario.appid1716.callbacks.AnalyticsSink;
import com.beldario.appid1716.callbacks.KeyValueListener;
import com.beldario.appid1716.objects.MyGeoPoint;
import com.beldario.appid1716.utils.BaseMapLayer;

import org.oscim.core.GeoPoint;
import org.oscim.event.Event;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.map.Map;

/**
 * The map's taps: outside the current map's borders it looks up the region there in the relations
 * file BinderService downloads ("relations.json") and offers to switch to it; inside, the map's
 * layers get the tap gesture (the marker layer opens the marker under it).
 */
public class RegionMapLayer extends BaseMapLayer implements KeyValueListener {
    private final Activity activity;
    private final RegionBindHelper binderModule;
    /**
     * Distance in pixels, scaled for screen density, that the pointer may move between down and up
     * and still count as a tap.
     */
    private final int touchSlop;
    private float downX, downY;
    private GeoPoint tapped;

    public <A extends Activity & AnalyticsSink> RegionMapLayer(Map map, A activity, RegionBindHelper binderModule) {
        super(map);
        this.activity = activity;
        this.binderModule = binderModule;
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    @Override
    public void onInputEvent(Event e, MotionEvent motionEvent) {
        // Masking drops the pointer index bits, so only the action code itself is compared.
        int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN) {
            downX = motionEvent.getX();
            downY = motionEvent.getY();
        } else if (action == MotionEvent.ACTION_UP && Math.abs(motionEvent.getX() - downX) < touchSlop
                && Math.abs(motionEvent.getY() - downY) < touchSlop) {
            // Reached only when both axes moved less than touchSlop: with a slop of 16 px, a
            // release 10 px right and 20 px down counts as a drag and is ignored.
            tapped = mMap.viewport().fromScreenPoint(motionEvent.getX(), motionEvent.getY());
            if (!binderModule.isWithinBorders(tapped.getLatitude(), tapped.getLongitude())) {
                // The callback is set again before each lookup, so the answer returns to this
                // layer's onKeyValue.
                binderModule.setCallback(this);
                binderModule.findRegionAt(tapped.getLatitude(), tapped.getLongitude(),
                        activity.getFilesDir().getAbsolutePath() + "/relations.json");
            } else {
                // Only taps inside the borders reach the map's other layers; taps outside are used
                // up by the lookup and never become a gesture.
                mMap.handleGesture(Gesture.TAP, motionEvent);
            }
        }
    }

    /** The region found at the tapped point: name and id. */
    @Override
    public void onKeyValue(final String name, final String id) {
        // The point and zoom level are read when the answer arrives and fixed before the dialog
        // opens, so the button uses these values however long the dialog stays open.
        final MyGeoPoint point = new MyGeoPoint(tapped.getLatitude(), tapped.getLongitude(),
                mMap.getMapPosition().getZoomLevel(), null);
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.region_switch_q, name))
                .setPositiveButton(R.string.show, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cast holds because the constructor accepts only activities that are
                        // also AnalyticsSink.
                        binderModule.launchRegion((AnalyticsSink) activity, activity, id, name, point,
                                RegionBindHelper.BindSource.MapBinding);
                    }
                })
                .setNegativeButton(R.string.default_cancel, null)
                .show();
    }
}
