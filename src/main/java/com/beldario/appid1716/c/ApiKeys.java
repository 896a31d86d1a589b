/*
 * Supplies a fixed key string through a single getter.
 */
package com.beldario.appid1716.c;

public class ApiKeys {

    public String getKey() {
        return "YOUR_API_KEY";
    }
}
