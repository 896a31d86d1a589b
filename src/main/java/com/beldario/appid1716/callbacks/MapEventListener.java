/*
 * Map screen events: pause, back, reset, a picked index, and toll and ferry avoidance.
 */
package com.beldario.appid1716.callbacks;

public interface MapEventListener {
    void onPause();
    void onIndexSelected(int index);
    void onBackPressed();
    void onAvoidToll();
    void onAvoidFerry();
    void onReset();
}
