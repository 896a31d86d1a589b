/*
 * A single callback fired when something closes; it carries no data.
 */
package com.beldario.appid1716.callbacks;

public interface CloseListener{void onClose();}
