/*
 * Stateless static helpers used across the app: string formatting, fixed font and layout values,
 * keyboard control, alert dialogs, connectivity and service checks, clipboard and telephony reads,
 * gzip decompression, logging under one tag, ad view visibility and notifications. The
 * notification helpers share one channel and post under two fixed ids, so the ongoing notification
 * and the word-of-the-day notification each replace only themselves.
 * manageClipboardAndNotificationbar reads the notification setting, shows or cancels the
 * notification, then tries to start ClipboardService.
 */
package com.zalnotor.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.preference.PreferenceManager;

import com.eltefen.zh.ClipboardService;
import com.eltefen.zh.DictionaryActivity;
import com.eltefen.zh.R;
import com.zalnotor.bd.DatabaseAccessor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/**
 * Shared helpers: text and look, keyboard and dialogs, device state, logging, the app's
 * notifications and the ad placeholder.
 */
public class Utils {
	private static final String TAG = "Dictionary";
	private static final String CHANNEL_ID = "dictionary";
	/**
	 * Posting again with the same id replaces the earlier notification. Each id also serves as the
	 * request code of its PendingIntent.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static final int WORD_OF_THE_DAY_ID = 2;

	/** "RUN" gives "Run". */
	public static String initCap(String text) {
		if (text == null || text.isEmpty()) {
			return text;
		}
		// Case changes use the default locale. "hELLO" gives "Hello", and "a" gives "A" with an
		// empty tail.
		return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
	}

	/** The display text of a stored meaning; null gives "". */
	public static String getFormattedString(Context context, String text) {
		return text == null ? "" : text;
	}

	/** Label of a saved score's quiz mode, as McqViewController numbers them (0 to 3). */
	public static String convertScoreTypeIdToDesc(Context context, int type) {
		int[] labels = { R.string.mcq_en_other, R.string.mcq_other_en, R.string.mcq_en_other_studyplan,
				R.string.mcq_other_en_studyplan };
		String packageName = context.getPackageName();
		// The last two characters of the package name are upper-cased and put into the label, so a
		// package ending in "zh" gives "ZH". A type outside 0 to 3 throws
		// ArrayIndexOutOfBoundsException.
		String languageCode = packageName.substring(packageName.length() - 2).toUpperCase();
		return String.format(context.getString(labels[type]), languageCode);
	}

	public static Typeface getTypeFace(Context context) {
		return Typeface.DEFAULT;
	}

	public static int getGravity(Context context) {
		return Gravity.LEFT;
	}

	public static float getEnglishFontSize(Context context) {
		return context.getResources().getDimension(R.dimen.english_font_size);
	}

	public static float getOtherFontSize(Context context) {
		return context.getResources().getDimension(R.dimen.other_font_size);
	}

	public static float getDPIFactor(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// focusedView falls back to the decor view, so there is always a window token even when
		// nothing has focus.
		imm.hideSoftInputFromWindow(focusedView(activity).getWindowToken(), 0);
	}

	public static void showKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(focusedView(activity), InputMethodManager.SHOW_IMPLICIT);
	}

	private static View focusedView(Activity activity) {
		View view = activity.getCurrentFocus();
		return view != null ? view : activity.getWindow().getDecorView();
	}

	/** A dialog with an OK button; title may be null. */
	public static void showAlertMessage(Activity activity, String title, String message) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, null).show();
	}

	public static boolean isDeviceOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no active network, which counts as
		// offline.
		return info != null && info.isConnected();
	}

	public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Since API 26, getRunningServices lists only the caller's own services, which is enough
		// for checking the app's own classes.
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo service : services) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/** The copied text, trimmed, or null when there is none. */
	public static String getClipboardText(ClipboardManager clipboard, Context context, SharedPreferences sharedPreferences, boolean flag) {
		ClipData clip = clipboard.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0) {
			return null;
		}
		// Only the first item is read, and coerceToText turns a non-text item such as a URI into
		// text. " apple " gives "apple", and "   " gives null.
		CharSequence text = clip.getItemAt(0).coerceToText(context);
		if (text == null || text.toString().trim().isEmpty()) {
			return null;
		}
		return text.toString().trim();
	}

	/** The SIM's country, else the network's, upper-cased; null when neither is known. */
	public static String getCountryCode(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return null;
		}
		String code = tm.getSimCountryIso();
		if (code == null || code.isEmpty()) {
			code = tm.getNetworkCountryIso();
		}
		// Locale.ENGLISH makes the upper-casing the same on every device locale, so "fr" always
		// gives "FR".
		return (code == null || code.isEmpty()) ? null : code.toUpperCase(Locale.ENGLISH);
	}

	public static boolean isFloatingIconEnabled(SharedPreferences sharedPreferences) {
		return sharedPreferences.getBoolean("KEY_FLOATING_ICON_ON_OFF", false);
	}

	public static boolean shouldStartOverlayPermissionActivity(Context context) {
		// canDrawOverlays reports whether the app may draw over other apps; false means the
		// permission screen is needed.
		return !Settings.canDrawOverlays(context);
	}

	public static byte[] decompress(byte[] data) throws IOException {
		// readAll drains and closes the GZIP stream; corrupt or non-gzip data throws an
		// IOException.
		return FileUtils.readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
	}

	public static void show(Exception ex) {
		// String.valueOf turns a null exception into the text "null" for the log message.
		Log.e(TAG, String.valueOf(ex), ex);
	}

	public static void show(String message) {
		Log.e(TAG, String.valueOf(message));
	}

	public static String getException(Exception ex) {
		StringWriter writer = new StringWriter();
		ex.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/** Shows the ad placeholder inside view's layout. */
	public static void showAd(Activity activity, View view) {
		// view must contain an R.id.ad_view child, or findViewById gives null and this throws.
		view.findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
	}

	public static void hideAd(View view) {
		view.findViewById(R.id.ad_view).setVisibility(View.GONE);
	}

	/** True once a day has passed since last. */
	public static boolean shouldShowNotification(SharedPreferences sharedPreferences, long last, long now) {
		// A last time 25 hours ago gives true and 23 hours ago gives false; exactly 24 hours
		// counts as passed.
		return now - last >= DateUtils.DAY_IN_MILLIS;
	}

	/** Posts or removes the app's notification as the setting says, and starts ClipboardService. */
	public static void manageClipboardAndNotificationbar(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The default true shows the notification when the setting has never been stored.
		if (sharedPreferences.getBoolean("KEY_SHOW_ICON_ON_NOTIFICATION_BAR_ON_OFF", true)) {
			showNotification(context);
		} else {
			cancelNotification(context);
		}
		try {
			// Android 8 and later refuse background starts; the notification is posted anyway.
			context.startService(new Intent(context, ClipboardService.class));
		} catch (Exception ex) {
			// The failure is only logged, so the notification state set above stays.
			show(ex);
		}
	}

	/** The app's ongoing notification; a tap opens the dictionary. */
	public static void showNotification(Context context) {
		Intent intent = new Intent(context, DictionaryActivity.class);
		// NEW_TASK lets the dictionary open from a context that is not an activity, such as a
		// worker or receiver.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notify(context, NOTIFICATION_ID, context.getString(R.string.app_name),
				context.getString(R.string.notification_text), intent, true);
	}

	public static void cancelNotification(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_ID);
	}

	/** Posts a random word with its meaning; a tap sends the word to the dictionary. */
	public static void showWordOfTheDay(Context context) throws Exception {
		DatabaseAccessor.initDB(context);
		// One row is asked of getMcqData, and its index 1 is looked up with findWord. In the found
		// row, index 1 becomes the title and extra text, and index 2 the meaning shown.
		String[] word = DatabaseAccessor.findWord(DatabaseAccessor.getMcqData(false, 1).get(0)[1]);
		Intent intent = new Intent(context, DictionaryActivity.class);
		intent.setAction(Intent.ACTION_SEND);
		// ACTION_SEND with this EXTRA_TEXT makes DictionaryActivity.handleSentText search the word
		// on tab 0 when the notification is tapped.
		intent.putExtra(Intent.EXTRA_TEXT, word[1]);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notify(context, WORD_OF_THE_DAY_ID, word[1], getFormattedString(context, word[2]), intent, false);
	}

	@SuppressWarnings("deprecation")
	private static void notify(Context context, int id, String title, String text, Intent intent, boolean ongoing) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Channels exist from API 26; creating a channel with an id that already exists keeps
			// that channel, so this can run on every post.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name),
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// The notification id doubles as the request code, so the two notifications keep separate
		// PendingIntents. UPDATE_CURRENT puts in the newest extras, such as a new word, and
		// FLAG_IMMUTABLE is required from API 31.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setContentText(text)
				.setContentIntent(pendingIntent).setOngoing(ongoing).setAutoCancel(!ongoing);
		nm.notify(id, builder.build());
	}
}
