/*
 * A Robolectric test that launches the activity named by the package's launcher intent, shows each
 * of the four tabs in turn and writes the rendered window to a PNG per tab. WorkManager is first
 * replaced by a test instance with a synchronous executor, because onCreate enqueues periodic work
 * and needs an initialized WorkManager.
 */
package com.eltefen.zh;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app in its host (Robolectric): DictionaryActivity from the manifest's launcher
 * intent on the shipped database, and writes a screenshot of each tab to target/screens/.
 * Run with: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		WorkManagerTestInitHelper.initializeTestWorkManager(context,
				new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		DictionaryActivity activity = (DictionaryActivity) Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(DictionaryActivity.class), launcher).setup().get();
		File dir = new File("target/screens");
		dir.mkdirs();
		for (int tab = 0; tab < 4; tab++) {
			activity.setCurrentTab(tab);
			// Twenty rounds of 50 ms idle main-looper time plus a 20 ms real sleep give posted
			// work and background threads time to finish before capture.
			for (int i = 0; i < 20; i++) {
				ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
				Thread.sleep(20);
			}
			View root = activity.getWindow().getDecorView();
			// The size comes from the laid-out decor view; NATIVE graphics mode makes draw produce
			// real pixels.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(new File(dir, "tab" + tab + ".png"))) {
				// PNG is lossless, so the quality value of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		System.out.println("Screens written to " + dir.getAbsolutePath());
	}
}
