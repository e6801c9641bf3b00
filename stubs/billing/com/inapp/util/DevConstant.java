package com.inapp.util;

import android.content.Context;

/**
 * Stand-in for the billing keys, which are not rebuilt here: there is no public key.
 */
public class DevConstant {

	public static String getBase64EncodedPublicKey(Context context) {
		return null;
	}
}
