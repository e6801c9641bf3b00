/*
 * Runs the three phases in a fixed order with no values passed between them, so subclasses share
 * data through their own fields.
 */
package com.zalnotor.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * A small replacement for AsyncTask: start() runs onPreExecute on the caller's thread,
 * doInBackground on a new thread, then onPostExecute on the main thread.
 */
public abstract class MyAsyncTask {

	public abstract void onPreExecute();

	public abstract void doInBackground();

	public abstract void onPostExecute();

	public void start() {
		onPreExecute();
		new Thread(() -> {
			doInBackground();
			// If doInBackground throws, the thread ends and onPostExecute is never posted.
			new Handler(Looper.getMainLooper()).post(() -> onPostExecute());
		}).start();
	}
}
