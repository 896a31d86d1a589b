/*
 * Holds preference key names shared by the activities package.
 */
package com.beldario.appid1716.activities;

public class Constants {
    /** Boolean preference: the start pop-up is not shown again. */
    public static final String DONT_SHOW_POPUP = "is_pop_up_dont_show";
}
