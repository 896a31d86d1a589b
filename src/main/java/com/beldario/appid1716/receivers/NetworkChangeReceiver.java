/*
 * Broadcast receiver that accepts any intent delivered to it and takes no action.
 */
package com.beldario.appid1716.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
