/*
 * Shared helpers for the Robolectric tests. start brings DictionaryActivity up on a test
 * WorkManager; idle and waitFor pump the main looper while other threads finish and post their
 * results.
 */
package com.eltefen.zh;

import android.content.Context;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.zalnotor.bd.DatabaseAccessor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as the launcher does and waits for its background tasks.
 */
final class TestSupport {

	private TestSupport() {
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts DictionaryActivity with the intent (null: the launcher intent) on a fresh database. */
	static DictionaryActivity start(Intent intent) {
		// DatabaseAccessor is used statically and outlives any activity, so it is closed before
		// each start.
		DatabaseAccessor.closeDB();
		// SynchronousExecutor runs WorkManager work on the calling thread; this must be set up
		// before the activity first uses WorkManager.
		WorkManagerTestInitHelper.initializeTestWorkManager(context(),
				new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
		if (intent == null) {
			intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		}
		// setup() takes the activity through create, start, resume and visible before returning
		// it.
		DictionaryActivity activity = Robolectric.buildActivity(DictionaryActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	/** Runs the main looper until the condition holds (background threads may post to it). */
	static void waitFor(BooleanSupplier condition) {
		// After 10 seconds without the condition holding, the wait fails with an AssertionError
		// instead of hanging.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
		}
	}

	/** Lets posted and background work finish for a moment. */
	static void idle() {
		// Five rounds of 10 ms looper time plus 10 ms of sleep give background threads about 100
		// ms to post; the final idle then runs whatever is already due.
		for (int i = 0; i < 5; i++) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}
}
