/*
 * Runs as a started, unbound service that, below Android 12, registers one listener for
 * primary-clip changes. On a change it records pending-popup timestamps in shared preferences and
 * opens either PopupActivity or DictionaryActivity with the copied text. It does nothing when
 * either of two other clipboard services is running or when the copy scanner preference is off.
 * The listener is kept in a field so repeated starts do not add it twice and onDestroy can remove
 * it.
 */
package com.eltefen.zh;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.preference.PreferenceManager;

import com.zalnotor.utils.Utils;

import java.io.File;

@SuppressLint("NewApi")
public class ClipboardService extends Service {
    /**
     * Null until the first qualifying onStartCommand. A non-null value blocks any further
     * registration, and this same instance is what onDestroy removes.
     */
    public ClipboardManager.OnPrimaryClipChangedListener onPrimaryClipChangedListener;

    /**
     * Resolves database paths through the Application, so this service opens the same database
     * files as the rest of the app.
     */
    @Override
    public File getDatabasePath(String name) {
        return getApplication().getDatabasePath(name);
    }

    /**
     * Returns null, so clients cannot bind; the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        try {
            // Uses the same version condition as registration, so removal is attempted only where
            // a listener could have been added.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.removePrimaryClipChangedListener(this.onPrimaryClipChangedListener);
            }
        } catch (Exception ex) {
            Utils.show(ex);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        try {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Clipboard listening in the background is only used below Android 12; the app and
            // the worker start the service again and again, so the listener is added once
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && this.onPrimaryClipChangedListener == null) {
                final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                this.onPrimaryClipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                    @Override
                    public void onPrimaryClipChanged() {
                        try {
                            // Handles nothing while FloatingViewAndClipboardService or
                            // NotificationAndClipboardService is running, or when
                            // ENABLE_COPY_SCANNER is false. That preference counts as on when it
                            // is unset.
                            if (!Utils.isServiceRunning(ClipboardService.this, FloatingViewAndClipboardService.class) && !Utils.isServiceRunning(ClipboardService.this, NotificationAndClipboardService.class) && sharedPreferences.getBoolean("ENABLE_COPY_SCANNER", true)) {
                                // A null result ends handling without writing any preference or
                                // starting an activity.
                                String copiedText = Utils.getClipboardText(clipboard, ClipboardService.this, sharedPreferences, false);
                                if (copiedText != null) {
                                    long startScannerTime = System.currentTimeMillis();
                                    // All three values are committed together before any activity
                                    // starts, and the request and scanner times are the same
                                    // value.
                                    sharedPreferences.edit()
                                            .putBoolean("KEY_IS_POPUP_ACTIVITY_PENDING", true)
                                            .putLong("KEY_POPUP_ACTIVITY_REQUEST_TIME", startScannerTime)
                                            .putLong("LAST_COPY_SCANNER_START_TIME", startScannerTime)
                                            .commit();
                                    // Popup mode is off when the preference is unset. In popup
                                    // mode the service also stamps KEY_FINISH_MAIN_APP and opens
                                    // PopupActivity with an extra marking this service as the
                                    // sender.
                                    if (sharedPreferences.getBoolean("SHOW_MEANING_AS_POPUP_ON_COPY", false)) {
                                        sharedPreferences.edit()
                                                .putLong("KEY_FINISH_MAIN_APP", System.currentTimeMillis())
                                                .commit();
                                        Intent popupIntent = new Intent(ClipboardService.this, PopupActivity.class);
                                        popupIntent.setAction(Intent.ACTION_SEND);
                                        popupIntent.putExtra(Intent.EXTRA_TEXT, copiedText);
                                        popupIntent.putExtra("KEY_FROM_COPY_SCANNER_SERVICE", true);
                                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity
                                        // from a Service context, which has no task of its own.
                                        popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        ClipboardService.this.startActivity(popupIntent);
                                        return;
                                    }
                                    Intent dictionaryIntent = new Intent(ClipboardService.this, DictionaryActivity.class);
                                    dictionaryIntent.setAction(Intent.ACTION_SEND);
                                    dictionaryIntent.putExtra(Intent.EXTRA_TEXT, copiedText);
                                    dictionaryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    ClipboardService.this.startActivity(dictionaryIntent);
                                    return;
                                }
                                return;
                            }
                        } catch (Exception ex) {
                            Utils.show(Utils.getException(ex));
                            Utils.show(ex);
                        }
                    }
                };
                clipboard.addPrimaryClipChangedListener(this.onPrimaryClipChangedListener);
            }
        } catch (Exception ex) {
            Utils.show(ex);
        }
        // START_STICKY asks the system to recreate the service after it is killed. The new
        // instance starts with a null listener field and registers again.
        return Service.START_STICKY;
    }
}
