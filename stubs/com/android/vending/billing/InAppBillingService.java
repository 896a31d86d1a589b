// Stand-in for the Play Store's billing service (bound with the action
// "com.android.vending.billing.InAppBillingService.BIND"); the Play Store is not here.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store where nothing is paid: no purchases are owned, no product has details and a buy answers
 * BILLING_UNAVAILABLE. Only a test's own setPurchasedForTest makes it own one product.
 */
public class InAppBillingService extends Service {

    private static final String TAG = "InAppBillingService";
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private static volatile String purchasedSku = null;

    /**
     * Test-only: the product the store says is owned, or null for none (the default).
     */
    public static void setPurchasedForTest(String sku) {
        purchasedSku = sku;
    }

    private final IInAppBillingService.Stub store = new IInAppBillingService.Stub() {
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            // No BUY_INTENT is ever put, unlike the Play Store, which adds a PendingIntent for the
            // purchase flow when it answers RESULT_OK.
            result.putInt("RESPONSE_CODE", sku.equals(purchasedSku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_BILLING_UNAVAILABLE);
            Log.d(TAG, "buy " + sku + ": " + result.getInt("RESPONSE_CODE"));
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            String sku = purchasedSku;
            if (sku != null) {
                try {
                    data.add(new JSONObject().put("packageName", packageName).put("productId", sku)
                            .put("purchaseState", 0).toString());
                    skus.add(sku);
                } catch (JSONException e) {
                    Log.d(TAG, "purchase data: " + e.getMessage());
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            // No INAPP_DATA_SIGNATURE_LIST is put and the purchase JSON lacks purchaseToken, both
            // of which the Play Store returns for each owned item.
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            return result;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return store;
    }
}
