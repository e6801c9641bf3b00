/*
 * Robolectric tests for work that runs without the user: the periodic BackgroundWorker, the
 * content-list download it performs, the boot broadcast and the clipboard listener. Each test sets
 * preferences, shadow system services or the SDK level, then drives the work. It checks the
 * effects through shadows: started services and activities in ShadowApplication, posted
 * notifications in the NotificationManager shadow, and files and preferences on disk. The helpers
 * at the end copy text to the clipboard, run the unique periodic work again, and pick out
 * notifications by their tap intent.
 */
package com.eltefen.zh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.preference.PreferenceManager;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.eltefen.stub.DownloadsServer;
import com.zalnotor.bd.DatabaseAccessor;
import com.zalnotor.bd.DatabaseHelper;
import com.zalnotor.utils.EncryptionUtils;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The jobs the system runs in the background: worker, content refresh, boot, clipboard. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
	private static final String BASE = "https://downloads.example/downloadable/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * These fields are built per test method, because JUnit creates a new instance for each test.
	 */
	private final Application app = (Application) TestSupport.context();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final ShadowApplication shadowApp = shadowOf(app);
	private final NotificationManager nm = app.getSystemService(NotificationManager.class);

	@Test
	public void periodicWorkerKeepsServiceNotificationAndWordOfTheDay() throws Exception {
		// A fresh KEY_LAST_UPDATE_TIME is stored before the start; the refresh test waits for this
		// key to appear after a run.
		prefs.edit().putLong("KEY_LAST_UPDATE_TIME", System.currentTimeMillis()).commit();
		TestSupport.start(null); // enqueues the worker, which runs once
		Notification word = wordOfTheDay();
		Intent tap = savedIntent(word);
		assertEquals(DictionaryActivity.class.getName(), tap.getComponent().getClassName());
		// The word notification's text must equal index 2 of the row findWord returns for the
		// tapped word.
		assertEquals(DatabaseAccessor.findWord(tap.getStringExtra(Intent.EXTRA_TEXT))[2],
				word.extras.getString(Notification.EXTRA_TEXT));

		// Next run, same day, no overlay permission: notification back, no new word, no floating icon
		nm.cancelAll();
		// The floating icon is switched on while overlays are still not allowed, so only
		// ClipboardService may start.
		prefs.edit().putBoolean("KEY_FLOATING_ICON_ON_OFF", true).commit();
		runAgain();
		assertEquals(ClipboardService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
		// Exactly one service start is recorded.
		assertNull(shadowApp.getNextStartedService());
		// Only the ongoing notification comes back after cancelAll, and no word is posted because
		// less than a day has passed.
		assertEquals(1, shadowOf(nm).size());
		assertNull(wordOfTheDay());

		// A day later, icon off, permission given
		prefs.edit().putBoolean("KEY_SHOW_ICON_ON_NOTIFICATION_BAR_ON_OFF", false)
				.putLong("KEY_LAST_WORD_OF_THE_DAY_TIME", System.currentTimeMillis() - 25 * 3600000L).commit();
		ShadowSettings.setCanDrawOverlays(true);
		// The stored word time is 25 hours, or 90,000,000 ms, in the past, more than the
		// 86,400,000 ms of a day.
		runAgain();
		assertEquals(ClipboardService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
		// With overlays now allowed, the second start is the floating service, after
		// ClipboardService.
		assertEquals(FloatingViewAndClipboardService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
		// The count is still one: the ongoing notification is off, and the word of the day takes
		// its place.
		assertEquals(1, shadowOf(nm).size());
		assertNotNull(wordOfTheDay());
	}

	@Test
	public void weeklyRefreshDownloadsNewFiles() throws Exception {
		File folder = tmp.newFolder();
		Files.writeString(new File(folder, "one.png").toPath(), "image");
		Files.writeString(new File(folder, "two.mp3").toPath(), "audio");
		// old.png has content in the folder but is already listed in KEY_SAVED_FILES.
		Files.writeString(new File(folder, "old.png").toPath(), "old");
		Files.writeString(new File(folder, "three.pdf").toPath(), "document");
		// The letters i, a, v and d map to the images, audios, videos and documents folders
		// checked below. one.png is listed twice, once by name and once as a full URL under BASE.
		String list = "{\"i\":[\"one.png\",\"" + BASE + "one.png\",\"old.png\"],\"a\":[\"two.mp3\"],\"v\":[\"gone.mp4\"],\"d\":[\"three.pdf\"]}";
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
			out.write(list.getBytes(StandardCharsets.UTF_8));
		}
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(EncryptionUtils.KEY.getBytes(StandardCharsets.UTF_8), "AES"));
		// The list is gzipped and then encrypted, the reverse of what EncryptionUtils.decrypt and
		// Utils.decompress undo. It is stored as FR.json, matching the SIM country set next in
		// upper case.
		Files.write(new File(folder, "FR.json").toPath(), cipher.doFinal(zipped.toByteArray()));
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("fr");
		// one.png listed twice, old.png already saved, gone.mp4 missing on the server and not recorded
		// when a later file saves
		prefs.edit().putString("KEY_SAVED_FILES", new JSONArray().put(BASE + "old.png").toString()).commit();

		DatabaseAccessor.closeDB();
		DatabaseHelper.manageDatabase(app); // the word of the day needs the database, as after the app's start
		try (DownloadsServer server = new DownloadsServer(folder)) {
			// doWork runs on the calling thread through Runnable::run. The server stays open until
			// the saved-time key appears, because the download may finish after doWork returns.
			TestWorkerBuilder.from(app, BackgroundWorker.class, Runnable::run).build().doWork();
			TestSupport.waitFor(() -> prefs.contains("KEY_LAST_UPDATE_TIME"));
		}
		File files = app.getFilesDir();
		assertEquals("image", Files.readString(new File(files, "images/one.png").toPath()));
		assertEquals("audio", Files.readString(new File(files, "audios/two.mp3").toPath()));
		// A file already in the saved list is not fetched again.
		assertFalse(new File(files, "images/old.png").exists());
		assertFalse(new File(files, "videos/gone.mp4").exists());
		// The saved list keeps the earlier entry first and adds each newly saved file once, as a
		// full URL. one.png appears once though it was listed twice, and gone.mp4 is absent.
		assertEquals(new JSONArray().put(BASE + "old.png").put(BASE + "one.png").put(BASE + "two.mp3").put(BASE + "three.pdf").toString(),
				prefs.getString("KEY_SAVED_FILES", null));

		shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("");
		// With no SIM country, the worker's lookup falls back to CN.
		assertEquals("CN", BackgroundWorker.getCountryCode(app));
	}

	@Test
	public void bootPostsTheNotification() {
		// A boot broadcast alone must leave exactly one notification, and tapping it opens
		// DictionaryActivity.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestSupport.idle();
		assertEquals(1, shadowOf(nm).size());
		assertEquals(DictionaryActivity.class.getName(),
				savedIntent(shadowOf(nm).getAllNotifications().get(0)).getComponent().getClassName());
	}

	@Test
	public void copiedTextOpensDictionaryOrPopup() {
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is forced to R (API 30) while the service runs, and restored in finally so other
		// tests see the real value.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
		try {
			// Started twice, as the app and the worker do: one listener still opens one screen
			ServiceController<ClipboardService> service = Robolectric.buildService(ClipboardService.class).create()
					.startCommand(0, 1).startCommand(0, 2);
			// The clipboard text is trimmed, and only one activity start is recorded; the null
			// that follows shows that two start commands did not register two listeners.
			Intent sent = copy(" apple ");
			assertNull(shadowApp.getNextStartedActivity());
			assertEquals(DictionaryActivity.class.getName(), sent.getComponent().getClassName());
			assertEquals(Intent.ACTION_SEND, sent.getAction());
			assertEquals("apple", sent.getStringExtra(Intent.EXTRA_TEXT));
			prefs.edit().putBoolean("SHOW_MEANING_AS_POPUP_ON_COPY", true).commit();
			sent = copy("book");
			// With the popup setting on, the same copy opens PopupActivity instead.
			assertEquals(PopupActivity.class.getName(), sent.getComponent().getClassName());
			assertEquals("book", sent.getStringExtra(Intent.EXTRA_TEXT));
			// Text that is only whitespace starts nothing.
			assertNull(copy("  "));
			// With ENABLE_COPY_SCANNER off, a copy starts nothing. It is turned back on below, so
			// the last check shows that destroying the service alone stops the reaction.
			prefs.edit().putBoolean("ENABLE_COPY_SCANNER", false).commit();
			assertNull(copy("run"));
			prefs.edit().putBoolean("ENABLE_COPY_SCANNER", true).commit();
			service.destroy();
			assertNull(copy("water"));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	private Intent copy(String text) {
		app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", text));
		TestSupport.idle();
		// The started activity is read after TestSupport.idle, so the reaction to the clip is
		// already recorded; null means nothing was started.
		return shadowApp.getNextStartedActivity();
	}

	private void runAgain() throws Exception {
		// Clears the record, so the checks after each run see only that run's service starts.
		shadowApp.clearStartedServices();
		// The unique work has a single entry, the one enqueued when the activity started.
		UUID id = WorkManager.getInstance(app).getWorkInfosForUniqueWork("BackgroundWorker").get().get(0).getId();
		// setPeriodDelayMet makes the test driver run the periodic work again without waiting an
		// hour.
		WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(id);
		TestSupport.idle();
	}

	private static Intent savedIntent(Notification n) {
		// The saved intent is the one the notification's PendingIntent was built from.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	/** The word of the day is the notification whose tap sends text. */
	private Notification wordOfTheDay() {
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// The tap intent's ACTION_SEND marks the word notification; the ongoing notification's
			// intent carries no action.
			if (Intent.ACTION_SEND.equals(savedIntent(n).getAction())) {
				return n;
			}
		}
		return null;
	}
}
