package com.beldario.appid1716.callbacks;

import android.location.Location;

import com.graphhopper.util.InstructionList;

/**
 * Combines void setters with queries; getInstructions returns a GraphHopper InstructionList.
 */
public interface NavigationCallback {
    void onMessage(String message);
    boolean isNearLocation(Location loc);
    void setSpeaking(boolean value);
    void setFollowing(boolean value);
    void onWait();
    boolean isRunning();
    InstructionList getInstructions();
    Location getLocation();
}
