/*
 * A single callback that passes one string key together with its string value.
 */
package com.beldario.appid1716.callbacks;

public interface KeyValueListener{void onKeyValue(String key, String value);}
