/*
 * Turns touches on a RecyclerView into item click and long-press callbacks. It feeds intercepted
 * events to a GestureDetector. A completed single tap is reported from onInterceptTouchEvent, and
 * a long press from the detector's onLongPress. Each report carries the touched child view and its
 * adapter position.
 */
package com.beldario.appid1716.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener{

    public interface ItemClickCallback{
        void onItemClick(View view, int position);

        void onItemLongPress(View view, int position);
    }

    GestureDetector gestureDetector;
    private ItemClickCallback callback;

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, ItemClickCallback itemClickCallback) {
        this.callback = itemClickCallback;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Returning true makes gestureDetector.onTouchEvent return true on the lifting event
            // of a tap, and that result is what triggers onItemClick below.
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && callback != null) {
                    callback.onItemLongPress(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // Because && short-circuits, the detector sees only events that land on a child while a
        // callback is set; returning true consumes the tap.
        if (child != null && callback != null && gestureDetector.onTouchEvent(e)) {
            callback.onItemClick(child, rv.getChildAdapterPosition(child));
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }
}
