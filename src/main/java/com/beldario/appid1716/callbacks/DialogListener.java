package com.beldario.appid1716.callbacks;

/**
 * onDialogConfirm delivers the key, both texts and the checked state in one call.
 */
public interface DialogListener {
    void onDialogConfirm(String key, String text, String subText, boolean checked);
    void onDialogCancel();
    void onDialogShow();
    void onDialogDismiss();
    void onDialogReset();
    void onDialogToggle(boolean value, String key);
    void onDialogTitle(String title);
    void onDialogMessage(String message);
}
