/*
 * Robolectric tests for the "others" tab: the settings page and the page for adding words. The
 * settings test flips check boxes and spinners and checks both the stored preferences and their
 * effect on the notification, the suggestions and the quiz length. The add-words test runs a
 * DownloadsServer stub over a temporary folder, works through validation, saving, the
 * update-confirmation page and back navigation, and checks what reached the server and what the
 * dictionary then returns. Helpers move between tab 0 and tab 3 so that other tabs can be checked
 * from inside these tests.
 */
package com.eltefen.zh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.preference.PreferenceManager;

import com.eltefen.stub.DownloadsServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OthersTabTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DictionaryActivity activity;

	/**
	 * Starts a new activity, opens the others tab, then opens one of its pages.
	 */
	private void openOthers(int button) {
		activity = TestSupport.start(null);
		activity.findViewById(R.id.tab_button_others).performClick();
		click(button);
	}

	private View others(int id) {
		return activity.findViewById(R.id.tab_others).findViewById(id);
	}

	private void click(int id) {
		others(id).performClick();
		TestSupport.idle();
	}

	/**
	 * Types on tab 0, lets the looper run so suggestions are built, then returns to tab 3; a null
	 * adapter counts as zero.
	 */
	private int suggestionsFor(String text) {
		activity.setCurrentTab(0);
		AutoCompleteTextView input = activity.findViewById(R.id.input_text_view);
		input.setText(text);
		TestSupport.idle();
		activity.setCurrentTab(3);
		return input.getAdapter() == null ? 0 : input.getAdapter().getCount();
	}

	/**
	 * Runs a lookup on tab 0 and reads the meaning after the looper has run.
	 */
	private String lookUp(String word) {
		activity.setCurrentTab(0);
		((TextView) activity.findViewById(R.id.input_text_view)).setText(word);
		activity.findViewById(R.id.button_translate).performClick();
		TestSupport.idle();
		return ((TextView) activity.findViewById(R.id.output_view)).getText().toString();
	}

	private String alertAfterSave() {
		click(R.id.button_save);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void settingsTakeEffectAndAreStored() {
		openOthers(R.id.button_settings);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));

		// 1 is the id of the app's own notification; the word of the day has another.
		assertNotNull(notifications.getNotification(1));
		// Unticking removes notification 1 and stores false; ticking again shows it again.
		click(R.id.check_box_show_on_notification_bar);
		assertNull(notifications.getNotification(1));
		assertFalse(prefs.getBoolean("KEY_SHOW_ICON_ON_NOTIFICATION_BAR_ON_OFF", true));
		click(R.id.check_box_show_on_notification_bar);
		assertNotNull(notifications.getNotification(1));

		// Turning auto-suggestion off gives no suggestions for "b", and turning it back on gives
		// the three words.
		click(R.id.check_box_auto_suggestion);
		assertEquals(0, suggestionsFor("b"));
		click(R.id.check_box_auto_suggestion);
		assertEquals(3, suggestionsFor("b"));

		((Spinner) others(R.id.number_of_question_in_test)).setSelection(0);
		((Spinner) others(R.id.interval_in_sec_in_mcq)).setSelection(0);
		TestSupport.idle();
		assertEquals(10, prefs.getInt("KEY_NUMBER_OF_QUESTIONS_IN_TEST", 0));
		assertEquals(0.5f, prefs.getFloat("KEY_INTERVAL_AFTER_EACH_ANSWER", 0), 0);

		// The quiz asks as many questions as set (the database has 16 words).
		activity.setCurrentTab(2);
		View games = activity.findViewById(R.id.tab_games);
		games.findViewById(R.id.button_mcq_en_to_other).performClick();
		ViewAnimator quiz = games.findViewById(R.id.main_view_flipper);
		TextView question = games.findViewById(R.id.top_text_view);
		TestSupport.waitFor(() -> quiz.getDisplayedChild() == 1);
		int answered = 0;
		// Always picks option one, then waits until the question text changes or the results page
		// appears, so each question is counted once.
		while (quiz.getDisplayedChild() == 1) {
			String shown = question.getText().toString();
			games.findViewById(R.id.option_one).performClick();
			answered++;
			TestSupport.waitFor(() -> quiz.getDisplayedChild() == 2 || !shown.equals(question.getText().toString()));
		}
		assertEquals(10, answered);
	}

	@Test
	public void addWordsValidatesSavesUpdatesAndSubmits() throws Exception {
		// try-with-resources closes the server even when an assertion fails.
		try (DownloadsServer server = new DownloadsServer(folder.getRoot())) {
			openOthers(R.id.button_add_words);
			EditText english = (EditText) others(R.id.english_word_field);
			EditText meaning = (EditText) others(R.id.meaning_field);
			ViewAnimator pages = (ViewAnimator) others(R.id.main_view_flipper);

			english.setText("kite");
			// An English word with no meaning is rejected.
			assertEquals(activity.getString(R.string.message_enter_englis_word_and_meaning), alertAfterSave());
			meaning.setText("风筝");
			// A digit makes the English word invalid.
			english.setText("kite2");
			assertEquals(activity.getString(R.string.message_not_a_vaid_format_english_word), alertAfterSave());

			english.setText("kite");
			click(R.id.button_save);
			assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
			// A hyphen is allowed in the English word.
			english.setText("ice-cream");
			meaning.setText("冰淇淋");
			click(R.id.button_save);

			// A word that already exists opens the update page, which shows the current and the
			// new meaning side by side.
			english.setText("happy");
			meaning.setText("开心");
			click(R.id.button_save);
			assertEquals(1, pages.getDisplayedChild());
			assertEquals("happy", ((TextView) others(R.id.english_word_view)).getText().toString());
			assertEquals("快乐的", ((TextView) others(R.id.current_meaning_view)).getText().toString());
			assertEquals("开心", ((TextView) others(R.id.new_meaning_view)).getText().toString());
			click(R.id.button_update_cancel);
			assertEquals(0, pages.getDisplayedChild());
			// Back from the update page returns to the form, as the cancel button does; only the
			// confirm button applies the change.
			click(R.id.button_save);
			activity.onBackPressed();
			assertEquals(0, pages.getDisplayedChild());
			click(R.id.button_save);
			click(R.id.button_update_confirm);
			assertEquals(0, pages.getDisplayedChild());

			// Only the three accepted saves reach the server, in order; the update is sent too.
			TestSupport.waitFor(() -> server.getAddedWords().size() == 3);
			Map<String, String> first = server.getAddedWords().get(0);
			assertEquals("zh", first.get("language"));
			assertEquals("KITE", first.get("word"));
			// The word is sent in upper case and the meaning as backslash-u escape text, not as
			// raw characters.
			assertEquals("\\u98CE\\u7B5D", first.get("translation"));
			assertEquals("ICE-CREAM", server.getAddedWords().get(1).get("word"));
			assertEquals("HAPPY", server.getAddedWords().get(2).get("word"));

			click(R.id.button_clear);
			assertEquals("", english.getText().toString() + meaning.getText());
			click(R.id.button_cancel);
			// Cancel leaves the form and goes back to the menu page that holds the settings
			// button.
			assertEquals(others(R.id.button_settings).getParent(),
					((ViewAnimator) activity.findViewById(R.id.tab_others)).getCurrentView());

			assertEquals("风筝", lookUp("kite"));
			assertEquals("冰淇淋", lookUp("ice-cream"));
			// The confirmed update has replaced the earlier meaning of "happy".
			assertEquals("开心", lookUp("happy"));
		}
	}
}
