package com.beldario.appid1716.callbacks;

/**
 * Repeats DialogListener's methods and AnalyticsSink.sendEvent without extending either, so
 * signature changes must be made in both places.
 */
public interface TrackingListener {
    /**
     * The five strings are positional, so callers must match the implementation's order.
     */
    String buildUrl(String message, String message1, String message2, String message3, String message4);
    void onDialogConfirm(String key, String text, String subText, boolean checked);
    void onTrackToggle(boolean value, String key);
    void onDialogCancel();
    void onDialogShow();
    boolean isTracking();
    String getTrackId();
    void onDialogDismiss();
    void onTrackStart();
    void onDialogReset();
    void onDialogToggle(boolean value, String key);
    void onTrackIndex(int index);
    void onTrackName(String name);
    void onTrackDone();
    void onDialogTitle(String title);
    void onDialogMessage(String message);
    void onTrackLabel(String folder);
    void sendEvent(String category, String action, String label);
}
