/*
 * Reports analytics events, as a category/action/label triple or as a single Firebase action.
 */
package com.beldario.appid1716.callbacks;

public interface AnalyticsSink {
    void sendEvent(String category, String action, String label);
    void sendFirebaseEvent(String action);
}
