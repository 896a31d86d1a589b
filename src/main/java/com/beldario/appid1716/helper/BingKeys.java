package com.beldario.appid1716.helper;

import java.util.Random;

public class BingKeys {
    private static final String key1 = "YOUR_BING_MAPS_KEY_1";
    private static final String key2 = "YOUR_BING_MAPS_KEY_2";
    private static final String key3 = "YOUR_BING_MAPS_KEY_3";

    static String[] keys = {key1, key2, key3};

    public static String getKey() {
        // Bounds are inclusive, so 0..2 covers all three keys; adding a key means raising the
        // upper bound.
        int index = randInt(0, 2);
        return keys[index];
    }

    private static int randInt(int min, int max) {
        // NOTE: Usually this should be a field rather than a method
        // variable so that it is not re-seeded every call.
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        return rand.nextInt((max - min) + 1) + min;
    }
}
