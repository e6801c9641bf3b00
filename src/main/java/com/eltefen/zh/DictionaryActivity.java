/*
 * The main activity. It prepares the database, builds one TabRootManager per tab, wires the tab
 * buttons and then routes system events into the tabs. Back presses go to the manager of the
 * displayed tab, while preference changes and broadcast messages go to every manager. Activity
 * results go to the controller that registered the request code. Text shared through ACTION_SEND,
 * at launch or later through onNewIntent, switches to tab 0 and is broadcast under the
 * word-details search key. TextToSpeech and the preference listener are created in onCreate and
 * released in onDestroy.
 */
package com.eltefen.zh;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.SparseArray;
import android.view.View;
import android.widget.ViewAnimator;

import androidx.preference.PreferenceManager;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.custom.tab.AbstractViewController;
import com.inapp.util.BillingService;
import com.zalnotor.bd.DatabaseAccessor;
import com.zalnotor.bd.DatabaseHelper;
import com.zalnotor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * Launcher screen: assembles and opens the database, then shows the four tabs that
 * TabRootManager builds (0 Dictionary, 1 Study plan, 2 Games, 3 Others).
 */
public class DictionaryActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * These are parallel arrays: tab index i names both the content view in TAB_VIEWS and the
	 * button in TAB_BUTTONS, and it is also passed to that tab's TabRootManager. The two arrays
	 * must keep the same length and order.
	 */
	private static final int[] TAB_VIEWS = {R.id.tab_dictionary, R.id.tab_study_plan, R.id.tab_games, R.id.tab_others};
	private static final int[] TAB_BUTTONS = {R.id.tab_button_dictionary, R.id.tab_button_study_plan, R.id.tab_button_games, R.id.tab_button_others};

	private View tabWidget;
	private ViewAnimator tabContent;
	private final List<TabRootManager> tabRootManagers = new ArrayList<TabRootManager>();
	// serial -> time the word was added to the study plan
	private final Map<String, Long> currentStudyPlan = new HashMap<String, Long>();
	/**
	 * Maps a request code to the controller waiting for its result; the entry is removed once the
	 * result is delivered.
	 */
	private final SparseArray<AbstractViewController> resultReceivers = new SparseArray<AbstractViewController>();
	private TextToSpeech textToSpeech;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dictionary);
		try {
			// Order matters here. manageDatabase runs first and returns a JSON array, which is
			// added back to the study plan after initDB opens the database. The in-memory map is
			// then filled from the stored plan, with row[0] as the key and row[1] parsed as a
			// long.
			JSONArray oldStudyPlan = DatabaseHelper.manageDatabase(this);
			DatabaseAccessor.initDB(this);
			DatabaseAccessor.addWordsToStudyPlan(oldStudyPlan);
			for (String[] row : DatabaseAccessor.getStudyPlan()) {
				currentStudyPlan.put(row[0], Long.parseLong(row[1]));
			}
		} catch (Exception e) {
			// Any failure is only printed, so the tabs still appear with whatever the map holds,
			// possibly nothing.
			e.printStackTrace();
		}

		tabWidget = findViewById(R.id.tab_widget);
		tabContent = findViewById(R.id.tab_content);
		for (int i = 0; i < TAB_VIEWS.length; i++) {
			// The managers are built before setCurrentTab(0), which reads tabRootManagers by
			// index.
			tabRootManagers.add(new TabRootManager(this, getLayoutInflater(), findViewById(TAB_VIEWS[i]), i));
			// A final copy of the loop variable is needed so the anonymous listener can capture
			// it.
			final int index = i;
			findViewById(TAB_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentTab(index);
				}
			});
		}
		setCurrentTab(0);

		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					// The language is set only when init reports SUCCESS.
					textToSpeech.setLanguage(Locale.US);
				}
			}
		});

		try {
			// POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU).
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
			}
			Utils.manageClipboardAndNotificationbar(this);
			// KEEP leaves already enqueued work with the same unique name in place, so repeated
			// launches do not restart the hourly schedule.
			WorkManager.getInstance(this).enqueueUniquePeriodicWork("BackgroundWorker", ExistingPeriodicWorkPolicy.KEEP,
					new PeriodicWorkRequest.Builder(BackgroundWorker.class, 1, TimeUnit.HOURS).build());
		} catch (Exception e) {
			// Failures in this block are only printed, so the shared-text handling below still
			// runs.
			e.printStackTrace();
		}
		handleSentText(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return the new intent.
		setIntent(intent);
		handleSentText(intent);
	}

	/**
	 * Text sent to the app (ACTION_SEND with EXTRA_TEXT) is looked up on tab 0.
	 */
	private void handleSentText(Intent intent) {
		String text = intent == null ? null : intent.getStringExtra(Intent.EXTRA_TEXT);
		// Both the text extra and the ACTION_SEND action are required; a plain launcher intent
		// carries no text and does nothing here.
		if (text != null && Intent.ACTION_SEND.equals(intent.getAction())) {
			setCurrentTab(0);
			sendBroadcastMessage(WordDetailsViewController.BROADCAST_SEARCH_KEY, text);
		}
	}

	public Map<String, Long> getCurrentStudyPlan() {
		// Returns the live map, so callers that change it change the activity's state.
		return currentStudyPlan;
	}

	/**
	 * Shows the tab, marks its button and resumes its top controller.
	 */
	public void setCurrentTab(int index) {
		tabContent.setDisplayedChild(index);
		for (int i = 0; i < TAB_BUTTONS.length; i++) {
			findViewById(TAB_BUTTONS[i]).setSelected(i == index);
		}
		// A tab whose manager has no controller yet gives null, and nothing is resumed.
		AbstractViewController top = tabRootManagers.get(index).getTopViewController();
		if (top != null) {
			top.onResume();
		}
	}

	public void hideTabWidget() {
		tabWidget.setVisibility(View.GONE);
	}

	public void showTabWidget() {
		tabWidget.setVisibility(View.VISIBLE);
	}

	public void sendBroadcastMessage(String key, String message) {
		for (TabRootManager tabRootManager : tabRootManagers) {
			tabRootManager.broadcastMessageReceived(key, message);
		}
	}

	public void speak(String text) {
		// QUEUE_FLUSH drops anything still being spoken; the last argument is the utterance id.
		textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "speak");
	}

	public void startActivityForResult(Intent intent, int requestCode, AbstractViewController viewController) {
		// A later request with the same code replaces the earlier receiver.
		resultReceivers.put(requestCode, viewController);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for codes not registered through the three-argument overload are ignored here.
		AbstractViewController viewController = resultReceivers.get(requestCode);
		if (viewController != null) {
			resultReceivers.remove(requestCode);
			viewController.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void requestPurchase(String itemId) {
		BillingService.requestPurchase(this, itemId);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		for (TabRootManager tabRootManager : tabRootManagers) {
			tabRootManager.onSharedPreferenceChanged(sharedPreferences, key);
		}
	}

	@Override
	public void onBackPressed() {
		// The displayed child index is used as the tab index, the same mapping setCurrentTab
		// relies on.
		if (!tabRootManagers.get(tabContent.getDisplayedChild()).onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the listener and the speech engine created in onCreate.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		textToSpeech.shutdown();
		super.onDestroy();
	}
}
