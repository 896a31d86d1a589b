// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest (the SDK is not served here).
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An ad request as the Builder made it. There is no ad network here, so no request ever fills.
 */
public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private final List<String> testDevices;
    private final List<String> keywords;
    private final Map<String, Bundle> networkExtras;

    private AdRequest(Builder builder) {
        testDevices = builder.testDevices;
        keywords = builder.keywords;
        networkExtras = builder.networkExtras;
    }

    @Override
    public String toString() {
        return "AdRequest{keywords=" + keywords + ", testDevices=" + testDevices.size()
                + ", extras=" + networkExtras + "}";
    }

    public static final class Builder {
        private final List<String> testDevices = new ArrayList<>();
        private final List<String> keywords = new ArrayList<>();
        private final Map<String, Bundle> networkExtras = new HashMap<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder addKeyword(String keyword) {
            keywords.add(keyword);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass.getSimpleName(), extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
