/*
 * Wraps Google Play's in-app billing service (API version 3) to buy, restore and price a premium
 * unlock. The constructor binds to the Play Store billing service, and mServiceConn sets mService
 * only once that asynchronous bind completes, so purchase and restore calls work only after the
 * connection is up. A purchase gets a buy intent on a background thread and opens the Play Store
 * screen; the activity's result is then passed to onPurchaseResult, which checks the SKU and
 * stores the premium flag in Prefs. restorePurchases reads the owned items to set or clear that
 * flag, and both paths notify the optional MapEventListener.
 */
package com.beldario.appid1716.d;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.beldario.appid1716.R;
import com.beldario.appid1716.callbacks.MapEventListener;
import com.beldario.appid1716.helper.FlurryUtil;
import com.beldario.appid1716.helper.LogUtils;
import com.beldario.appid1716.helper.Prefs;
import com.beldario.appid1716.helper.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {
	
	private Context context; 
	private IInAppBillingService mService;
	/**
	 * Either SKU counts as the premium unlock in the restore and purchase checks, but
	 * querySkuDetails prices only premiumSkuId.
	 */
	private String premiumSkuId = "offline_map_access1716"; 
	private String saleSkuId = "offline_map_access_sale"; 
	private MapEventListener listener;
	
	/**
	 * When true, pressing OK on the already-premium or error dialog finishes the hosting activity,
	 * so context must then be an Activity.
	 */
	private boolean finishOnDismiss = false;
    private static final String TAG = "BillingHelper";
	
	public BillingHelper(Context context, boolean finishOnDismiss) {
		this.context = context;
		this.finishOnDismiss = finishOnDismiss;
		
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
	    serviceIntent.setPackage("com.android.vending");
	    // Binding is asynchronous: mService stays null until onServiceConnected runs, and
	    // BIND_AUTO_CREATE starts the service if it is not running.
	    context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);	
	}
	
	public void setListener(MapEventListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Releases the binding made in the constructor; a second call throws IllegalArgumentException
	 * because the connection is no longer registered.
	 */
	public void unbind(){
		context.unbindService(mServiceConn);
	}

	public void purchase(boolean isSale, int requestCode) {
        // The cached Prefs flag short-circuits the flow, so a user already marked premium never
        // reaches the Play Store.
        if (Prefs.isPremium()) {
            showAlreadyPremium();
        } else {
        	launchPurchaseFlow(isSale, requestCode);
        }
	}
	
	private void showAlreadyPremium() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.you_already_premium));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	if(finishOnDismiss) {
            		((Activity) context).finish();
            	}
            }
        });
        builder.show();
	}

	/**
	 * The same instance must go to both bindService and unbindService. A disconnect clears
	 * mService, so restore and price queries skip the service until it is set again.
	 */
	public ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };
    
    /**
     * Does nothing while mService is null. Otherwise it first refreshes the stored price, then
     * asks for the owned in-app items. The first owned premium or sale SKU sets premium to 1,
     * notifies the listener, closes the given dialog if it is showing, and returns.
     */
    public void restorePurchases(final AlertDialog alertDialog) {
    	try {
            if (mService == null) {
            }else {
            	
            	querySkuDetails();	
            	
                Bundle ownedItems = mService.getPurchases(3, context.getPackageName(), "inapp", null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                if (response == 0) {
                	
                    ArrayList<String> ownedSku = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    if (purchaseDataList == null) {
                    	Toast.makeText(context, "purchaseDataList is null", Toast.LENGTH_LONG).show();
                    	return;
                    }
                    
                    if (ownedSku == null) {
                    	Toast.makeText(context, "ownedSkus is null", Toast.LENGTH_LONG).show();
                    	return;
                    }                    

                    // ownedSku entry i is paired with purchaseDataList entry i; only the SKU
                    // string is examined.
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String sku = ownedSku.get(i);
                        
                        if(sku != null) {
                        	if(sku.equals(premiumSkuId) || sku.equals(saleSkuId)) {
                        		Prefs.setPremium(1);

                        		Log.d(TAG, "User is premium");
                        		
                        		if (listener != null) {
                        			listener.onBackPressed();
                        			listener.onAvoidFerry();
                        		}
                        		
                        		if(alertDialog != null) {
                        			if(alertDialog.isShowing()) {
                        				alertDialog.dismiss();
                        			}
                        		}
                        		
                        		return;
                        	}
                        }
                    }
                    // Reached only when the response code was 0 and no owned SKU matched,
                    // including an empty list, so the flag is cleared.
                    Prefs.setPremium(0);
                }
            }
        } catch (RemoteException e) {
            // A remote failure leaves the premium flag as it was.
            Toast.makeText(context, "Billing RemoteException", Toast.LENGTH_LONG).show();
        }
    }	
    
    /**
     * Asks Play for the details of premiumSkuId only and saves its localized price in Prefs. A
     * JSON problem or RemoteException stores an empty price string instead. A non-zero response
     * code or a missing list leaves the stored price unchanged.
     */
    private void querySkuDetails() {
    	
    	if(mService != null) {
    		
    		ArrayList<String> skuList = new ArrayList <String> (); 
        	skuList.add(premiumSkuId);
        	Bundle querySkus = new Bundle();
        	querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        	try {
        		Bundle skuDetails = mService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);

        		LogUtils.debug(TAG, "bundle: " + skuDetails);
        		
        		int response = skuDetails.getInt("RESPONSE_CODE");
        		if (response == 0) {
        			ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
        			if(responseList != null) {
        				for (String thisResponse : responseList) {
        					try {
        						JSONObject object = new JSONObject(thisResponse);
        						String sku = object.getString("productId");
        						String price = object.getString("price");

        						LogUtils.debug(TAG, "object: " + object);
        						
        						// Every returned detail is parsed, but only the premium SKU's
        						// price is saved.
        						if (sku.equals(premiumSkuId)) {
        							Prefs.savePrice(price);
        						}
        					} catch (Exception e) {
        						LogUtils.debug(TAG, "Exception: " + e.getMessage());
        						
        						Prefs.savePrice("");
        					}
        				}        				
        			}
        		}
        	} catch (RemoteException e) {
        		Prefs.savePrice("");
        	}
    	}
    }	
    
    /**
     * Waits 1000 ms on a Handler tied to the calling thread's Looper, giving the asynchronous bind
     * time to set mService. No dialog needs dismissing, so null is passed.
     */
    public void restorePurchasesDelayed() {
    	Handler handler = new Handler();
    	handler.postDelayed(new Runnable() {
    			public void run() {
    				restorePurchases(null);
    			}
    		},1000);
    }
    
    /**
     * True only for RESULT_OK with an INAPP_PURCHASE_DATA extra whose JSON productId is
     * premiumSkuId or saleSkuId. A missing extra, malformed JSON or a different SKU gives false.
     */
    private boolean isValidPurchase(int resultCode, Intent data) {
    	if(data != null && resultCode == Activity.RESULT_OK) {
    		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
    		
    		if(purchaseData != null) {
    			LogUtils.debug(TAG, "purchaseData: " + purchaseData);    		
    		}else {
        		return false;
    		}    		
    		
    		try {
				JSONObject jo = new JSONObject(purchaseData);
				String sku = jo.getString("productId");
				
				if(sku != null){
					if(sku.equals(premiumSkuId) || sku.equals(saleSkuId)){
						return true;
					}
				}
			} catch (JSONException e) {

				LogUtils.debug(TAG, "JSONException: " + e.getLocalizedMessage());
			}    		
    	}
    	
    	return false;
    } 
    
    /**
     * On a valid purchase, premium is stored, the listener callbacks fire in this order, and a
     * thank-you dialog appears. Anything else, including a cancelled purchase with
     * RESULT_CANCELED, shows the billing error dialog.
     */
    public void onPurchaseResult(int resultCode, Intent data) {
    	if(isValidPurchase(resultCode, data)){
    		Prefs.setPremium(1);
    		
            if (listener != null) {
                listener.onAvoidToll();
                listener.onBackPressed();
                listener.onAvoidFerry();
                listener.onPause();
                listener.onReset();
            }    		
    		
    	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
     	    builder.setMessage(context.getString(R.string.full_version_thanks));
     	    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int id) {

		        }	
		    });
     	    // Not cancelable, so the user has to press OK to close it.
     	    builder.setCancelable(false);
     	    builder.show();
    	}else {
    		showError("data is not valid");
    	}
    }
    
    /**
     * Logs a Flurry event whose single parameter uses the message as its key and the app id as its
     * value. It then shows a non-cancelable dialog that finishes the activity on OK when
     * finishOnDismiss is set.
     */
    private void showError(String errorMessage) {
    	Map<String, String> articleParams = new HashMap<String, String>();
    	articleParams.put(errorMessage, new Settings().getAppId(context));
        FlurryUtil.logEvent("billing error", articleParams);   	
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Billing error: " + errorMessage);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(finishOnDismiss) {
                    ((Activity) context).finish();
                }
            }
        });
        builder.setCancelable(false);
        builder.show();
    }    
    
    /**
     * Runs getBuyIntent on THREAD_POOL_EXECUTOR so the binder call leaves the main thread, and
     * onPostExecute turns the integer outcome into UI on the main thread. The buy screen is
     * started with request code 1001, which is the code the activity's onActivityResult receives.
     * Because the AsyncTask is raw, doInBackground and onPostExecute need casts.
     */
    private void launchPurchaseFlow(final boolean isSale, final int code) {
    	new AsyncTask() {
    		private int RESULT_FAILURE = 0;
    		private int RESULT_SUCCESS = 1;
    		private int RESULT_ALREADY_OWNED = 2;
    		private PendingIntent pendingIntent;
    		
    		@Override
    		protected Object doInBackground(Object[] params) {
    			return purchaseInBackground((Void[])params);
    		}
    	
    		@Override
    		protected void onPostExecute(Object result) {
    			handleResult((Integer)result);
    		}	
    		
    		protected Integer purchaseInBackground(Void... params) {
    			try {
    				// isSale picks the sale SKU; afterwards both SKUs count as premium.
    				String sku = isSale ? saleSkuId : premiumSkuId;
    				Bundle buyIntentBundle = mService.getBuyIntent(3, context.getPackageName(),  sku, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
    				// 0 means a buy intent was returned and 7 is treated as already owned. Every
    				// other code counts as failure, as does any exception, including one from a
    				// null mService.
    				int response = buyIntentBundle.getInt("RESPONSE_CODE");

    				if (response == 0) {
    					pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

    					((Activity) context).startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
    					return RESULT_SUCCESS;
    				} else if (response == 7) {
    					return RESULT_ALREADY_OWNED;
    				} else
    					return RESULT_FAILURE;

    			} catch (RemoteException e) {
    				Log.d(TAG, "RemoteException");
    				return RESULT_FAILURE;
    			} catch (IntentSender.SendIntentException e) {
                    Log.d(TAG, "SendIntentException");
                    return RESULT_FAILURE;
    			} catch (Exception e) {
    				return RESULT_FAILURE;
    			}
    		}

    		protected void handleResult(Integer result) {
    			// Success only means the Play Store screen was started; the purchase itself is
    			// confirmed later through onPurchaseResult.
    			if (result == RESULT_SUCCESS) {

                    Log.d(TAG, "Billing is success");

    			} else if (result == RESULT_FAILURE) {
    				showError("Invalid buy");
    			} else
    			{
    				// Already premium
    				showAlreadyPremium();
    			}
    		}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{(Void) null});
    }            
}
