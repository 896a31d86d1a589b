/*
 * What navigation needs from its host: speech output, the current location, GraphHopper
 * instructions, a near-route check, rerouting, and switches for speaking, following and stopping.
 */
package com.beldario.appid1716.callbacks;

import android.location.Location;

import com.graphhopper.util.InstructionList;

public interface NavigationCallback {
    void speak(String message);
    boolean isNearRoute(Location loc);
    void setSpeaking(boolean value);
    void setFollowing(boolean value);
    void stopNavigation();
    boolean rerouteFromLocation();
    InstructionList getInstructions();
    Location getLocation();
}
