// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest (the SDK is not served here).
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * An ad request as the Builder made it. There is no ad network here, so no request ever fills.
 */
public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private final Map<String, Bundle> networkExtras;

    private AdRequest(Builder builder) {
        networkExtras = builder.networkExtras;
    }

    @Override
    public String toString() {
        return "AdRequest{extras=" + networkExtras + "}";
    }

    public static final class Builder {
        private final Map<String, Bundle> networkExtras = new HashMap<>();

        /** Test devices and keywords only steer a real network's choice of ad. */
        public Builder addTestDevice(String deviceId) {
            // The id is dropped, so the request records no test devices, unlike the SDK's
            // AdRequest, which keeps them.
            return this;
        }

        public Builder addKeyword(String keyword) {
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
