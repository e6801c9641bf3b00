/*
 * Shows the app notification through Utils on every broadcast received, without checking the
 * intent's action.
 */
package com.eltefen.zh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalnotor.utils.Utils;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent bootintent) {
        Utils.showNotification(context);
    }
}
