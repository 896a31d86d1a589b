/*
 * Two hooks an activity exposes: starting a JSON download and resuming.
 */
package com.beldario.appid1716.helper;

public interface ActivityInterface {

    void downloadJSON();
    void onResume();
}
