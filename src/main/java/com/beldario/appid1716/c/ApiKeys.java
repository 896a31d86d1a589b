package com.beldario.appid1716.c;

public class ApiKeys {

    public String getKey() {
        String key = "YOUR_API_KEY";
        return key;
    }
}
