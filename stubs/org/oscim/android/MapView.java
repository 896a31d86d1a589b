/*
 * Stands in for vtm's Android renderer, org.oscim.android.MapView: the real one is a GLSurfaceView
 * that loads the native vtm-jni and OpenGL libraries, which don't load on the JVM. This one is a
 * plain View that fills the map area with its background colour and draws nothing. Its Map is real
 * vtm core (position, viewport, layers, tile sources, update listeners); a requested frame only runs
 * vtm's frame preparation on the UI thread, which fires the map's update listeners. Touches go to the
 * map's input listeners (map.input) as the real view sends them. Like the real view it sets up vtm's
 * Android graphics and assets (which render themes read); the assets of the vtm-themes jar, which an
 * APK holds among its own, come from the class path here.
 */
package org.oscim.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.android.input.AndroidMotionEvent;
import org.oscim.backend.AssetAdapter;
import org.oscim.map.Map;

import java.io.InputStream;

public class MapView extends View {
    private final AndroidMap map;
    private final AndroidMotionEvent motionEvent = new AndroidMotionEvent();

    public MapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(242, 239, 233));
        AndroidGraphics.init();
        AssetAdapter.init(new AssetAdapter() {
            @Override
            protected InputStream openFileAsStream(String file) {
                return MapView.class.getResourceAsStream("/assets/" + file);
            }
        });
        map = new AndroidMap(this);
        map.clearMap();
        map.updateMap(false);
    }

    public Map map() {
        return map;
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {
        map.input.fire(null, motionEvent.wrap(event));
        motionEvent.recycle();
        // Every touch is handled and true returned, even on a view that is not clickable; vtm's
        // MapView returns false for those and sends them nowhere.
        return true;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width > 0 && height > 0) {
            map.viewport().setViewSize(width, height);
        }
    }

    static class AndroidMap extends Map {
        private final MapView mapView;
        private boolean renderRequest;
        private boolean renderWait;

        private final Runnable redrawCallback = new Runnable() {
            @Override
            public void run() {
                prepareFrame();
                doneFrame(false);
            }
        };

        AndroidMap(MapView mapView) {
            this.mapView = mapView;
        }

        @Override
        public int getWidth() {
            return mapView.getWidth();
        }

        @Override
        public int getHeight() {
            return mapView.getHeight();
        }

        @Override
        public int getScreenWidth() {
            return mapView.getResources().getDisplayMetrics().widthPixels;
        }

        @Override
        public int getScreenHeight() {
            return mapView.getResources().getDisplayMetrics().heightPixels;
        }

        @Override
        public void updateMap() {
            updateMap(true);
        }

        @Override
        public synchronized void updateMap(boolean redraw) {
            if (!renderRequest) {
                renderRequest = true;
                mapView.post(redrawCallback);
            } else {
                renderWait = true;
            }
        }

        @Override
        public void render() {
            updateMap(false);
        }

        @Override
        public void beginFrame() {
        }

        /** Nothing is drawn, so a frame ends as soon as it is prepared. */
        @Override
        public synchronized void doneFrame(boolean animate) {
            renderRequest = false;
            if (animate || renderWait) {
                renderWait = false;
                render();
            }
        }

        @Override
        public boolean post(Runnable runnable) {
            return mapView.post(runnable);
        }

        @Override
        public boolean postDelayed(Runnable runnable, long delay) {
            return mapView.postDelayed(runnable, delay);
        }
    }
}
