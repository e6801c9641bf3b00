package com.inapp.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Toast;

/**
 * Stand-in for the app store's billing service, which is not rebuilt here: nothing is ever
 * purchased, and a purchase request completes no purchase.
 */
public class BillingService {

	public static boolean isPurchased(SharedPreferences sharedPreferences, String itemId) {
		return false;
	}

	public static void requestPurchase(Activity activity, String itemId) {
		Toast.makeText(activity, "Purchases are not available", Toast.LENGTH_LONG).show();
	}
}
