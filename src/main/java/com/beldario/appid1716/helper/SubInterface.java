/*
 * The two calls each sub screen implements: building its left menu and setting its action-bar
 * title.
 */
package com.beldario.appid1716.helper;

/**
 * What every sub screen (BaseActivity2) provides.
 */
public interface SubInterface {

    void loadLeftMenu();

    /**
     * Sets the screen's title on the action bar when the intent brings none.
     */
    void setActionBarTitle();
}
