/*
 * Robolectric tests for the games tab: the multiple-choice quiz in four modes, saving a score
 * under a user name, and the scores screen with its list, selection and deletion. The quiz test
 * adds words to the study plan, then for each mode drives play(), which reads each question, works
 * out the correct option through DatabaseAccessor.findWord, answers in a fixed pattern and checks
 * colours, the running score and pacing. Tests that need stored scores write them directly with
 * DatabaseAccessor.saveScore before opening the scores screen. Dialogs are confirmed through
 * ShadowAlertDialog, and lists are checked through their child views once waitFor conditions hold.
 */
package com.eltefen.zh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.preference.PreferenceManager;

import com.zalnotor.bd.DatabaseAccessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GamesTabTest {

	/**
	 * Even indexes quiz English-to-other and odd indexes the reverse; the first two draw from the
	 * whole dictionary and the last two only from the study plan.
	 */
	private static final int[] MODES = {R.id.button_mcq_en_to_other, R.id.button_mcq_other_to_en,
			R.id.button_mcq_en_to_other_only_studyplan, R.id.button_mcq_other_to_en_only_studyplan};

	@Test
	public void quizInEachModeEndsWithItsPercentageAndIsSaved() {
		DictionaryActivity a = TestSupport.start(null);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		// Ten questions with a half-second pause after each answer; the timing checks further down
		// depend on that 0.5.
		prefs.edit().putInt("KEY_NUMBER_OF_QUESTIONS_IN_TEST", 10).putFloat("KEY_INTERVAL_AFTER_EACH_ANSWER", 0.5f).commit();
		// These three words become the whole pool for the two study-plan modes.
		for (String word : new String[] {"apple", "book", "water"}) {
			((TextView) a.findViewById(R.id.input_text_view)).setText(word);
			a.findViewById(R.id.button_add_to_studyplan).performClick();
		}
		a.setCurrentTab(2);
		View tab = a.findViewById(R.id.tab_games);
		String[] labels = new String[4];
		// play() gets every third answer wrong, starting with the first: 10 questions give 6 right
		// (60%), and 3 give 2 right, shown truncated as 66%.
		int[] percent = {60, 60, 66, 66};
		for (int m = 0; m < 4; m++) {
			Button button = tab.findViewById(MODES[m]);
			labels[m] = button.getText().toString();
			assertTrue(labels[m], labels[m].contains("ZH"));
			button.performClick();
			// While a quiz runs, the tab bar is hidden and the screen is locked to portrait.
			assertEquals(View.GONE, a.findViewById(R.id.tab_widget).getVisibility());
			assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
			long begin = System.currentTimeMillis();
			int n = play(tab, m % 2 == 0);
			assertEquals(m < 2 ? 10 : 3, n);
			// Each answer is followed by about a 0.5 s pause, checked here with a 50 ms margin per
			// question.
			assertTrue(System.currentTimeMillis() - begin >= n * 450L);
			assertEquals("Your score: " + percent[m] + "%", text(tab, R.id.score_showing_view));
			TextView name = tab.findViewById(R.id.username_field);
			// Saving with an empty name brings up an alert instead of saving.
			if (m == 0) {
				tab.findViewById(R.id.button_save).performClick();
				assertEquals(a.getString(R.string.message_please_enter_your_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
				name.setText("Ann");
			} else {
				// The name saved in mode 0 is kept in preferences and filled in for later quizzes.
				assertEquals("Ann", name.getText().toString());
			}
			// Mode 1 is cancelled, so only modes 0, 2 and 3 store scores, which gives three rows.
			tab.findViewById(m == 1 ? R.id.button_cancel : R.id.button_save).performClick();
			TestSupport.waitFor(() -> a.findViewById(R.id.tab_widget).getVisibility() == View.VISIBLE);
			assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, a.getRequestedOrientation());
		}
		assertEquals("Ann", prefs.getString("KEY_USERNAME", null));

		tab.findViewById(R.id.button_score).performClick();
		ListView list = tab.findViewById(R.id.list_view);
		TestSupport.waitFor(() -> list.getChildCount() == 3);
		// The list shows the two 66% rows first, in the order mode 3 then mode 2, and the 60% row
		// last.
		String[] expected = {"66 %" + labels[3], "66 %" + labels[2], "60 %" + labels[0]};
		for (int i = 0; i < 3; i++) {
			View row = list.getChildAt(i);
			assertEquals(expected[i], text(row, R.id.score_view));
			assertEquals("Ann", text(row, R.id.score_type));
			assertTrue(text(row, R.id.time_view).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		}
	}

	/** Answers every question, wrongly when its number is a multiple of 3, and returns how many came. */
	private static int play(View tab, boolean enToZh) {
		CheckBox[] options = {tab.findViewById(R.id.option_one), tab.findViewById(R.id.option_two),
				tab.findViewById(R.id.option_three), tab.findViewById(R.id.option_four)};
		ViewAnimator flipper = tab.findViewById(R.id.main_view_flipper);
		int n = 0;
		int right = 0;
		long answered = 0;
		while (true) {
			// Returns when the results page (child 2) is shown, or when the question page (child
			// 1) is shown and the options are clickable again after the pause.
			TestSupport.waitFor(() -> flipper.getDisplayedChild() == 2 || flipper.getDisplayedChild() == 1 && options[0].isEnabled());
			if (flipper.getDisplayedChild() == 2) {
				return n;
			}
			// the answer's colours stay for the 0.5 s pause set above
			assertTrue(System.currentTimeMillis() - answered >= 450);
			String question = text(tab, R.id.top_text_view);
			assertEquals(enToZh, tab.findViewById(R.id.button_pronunce).getVisibility() == View.VISIBLE);
			// The pronounce button is visible only when the English word is the question; it is
			// tried once, on the first question.
			if (enToZh && n == 0) {
				tab.findViewById(R.id.button_pronunce).performClick();
				assertEquals(question, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
			}
			Set<String> texts = new HashSet<String>();
			int correct = -1;
			for (int i = 0; i < 4; i++) {
				String option = options[i].getText().toString();
				texts.add(option);
				// Element 2 of the row returned by findWord is compared with the option text, or
				// with the question text in the reverse direction.
				boolean isRight = enToZh ? option.equals(DatabaseAccessor.findWord(question)[2])
						: question.equals(DatabaseAccessor.findWord(option)[2]);
				if (isRight) {
					assertEquals(-1, correct);
					correct = i;
				}
			}
			// All four options must differ, and exactly one of them may be correct.
			assertEquals(4, texts.size());
			assertNotEquals(-1, correct);
			// Questions 0, 3, 6 and 9 pick the option after the correct one, wrapping around: if
			// the correct one is 3, option 0 is picked.
			int pick = n % 3 == 0 ? (correct + 1) % 4 : correct;
			options[pick].performClick();
			answered = System.currentTimeMillis();
			n++;
			right += pick == correct ? 1 : 0;
			// The correct option always turns ava_color_09, even after a wrong pick; a wrong pick
			// turns ava_color_14.
			assertEquals(tab.getContext().getColor(R.color.ava_color_09), options[correct].getCurrentTextColor());
			if (pick != correct) {
				assertEquals(tab.getContext().getColor(R.color.ava_color_14), options[pick].getCurrentTextColor());
			}
			// Right and wrong counts, each padded to two digits: after the first, wrong answer
			// this reads "00   01".
			assertEquals(String.format("%02d   %02d", right, n - right), text(tab, R.id.score_view));
		}
	}

	@Test
	public void emptyStudyPlanAsksForMoreWords() {
		DictionaryActivity a = TestSupport.start(null);
		a.setCurrentTab(2);
		// With nothing in the study plan, the study-plan mode shows a dialog instead of starting.
		a.findViewById(R.id.button_mcq_other_to_en_only_studyplan).performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.message_please_add_more_words_in_studyplan), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// After the dialog, only one child remains in the games animator, and the tab bar and free
		// rotation come back.
		assertEquals(1, ((ViewAnimator) a.findViewById(R.id.tab_games)).getChildCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.tab_widget).getVisibility());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, a.getRequestedOrientation());
	}

	@Test
	public void scoresScreenListsAndDeletes() {
		DictionaryActivity a = TestSupport.start(null);
		// Three scores one minute apart; the row shown first must carry the latest time.
		long time = 1700000000000L;
		DatabaseAccessor.saveScore("A", 10, 0, time);
		DatabaseAccessor.saveScore("B", 20, 1, time + 60000);
		DatabaseAccessor.saveScore("C", 30, 3, time + 120000);
		a.setCurrentTab(2);
		View tab = a.findViewById(R.id.tab_games);
		tab.findViewById(R.id.button_score).performClick();
		ListView list = tab.findViewById(R.id.list_view);
		TestSupport.waitFor(() -> list.getChildCount() == 3);
		// The date is formatted in the default time zone, in the same pattern the list uses.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time + 120000)), text(list.getChildAt(0), R.id.time_view));

		assertEquals(View.GONE, tab.findViewById(R.id.ad_view).getVisibility());
		// Changing this preference while the screen is open makes the ad view appear straight
		// away.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putLong("IN_APP_PURCHASED_ITEM_CHANGED_TIME", 1).commit();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.ad_view).getVisibility());

		// Row 1 is B; removing it leaves C and A.
		list.getChildAt(1).findViewById(R.id.check_box).performClick();
		confirm(tab, R.id.button_delete_selected);
		assertNames(list, "C", "A");

		// Select-all ticks every row, and unticking C leaves only A selected for deletion.
		tab.findViewById(R.id.check_box_all).performClick();
		TestSupport.waitFor(() -> ((CheckBox) list.getChildAt(1).findViewById(R.id.check_box)).isChecked());
		list.getChildAt(0).findViewById(R.id.check_box).performClick();
		confirm(tab, R.id.button_delete_selected);
		assertNames(list, "C");

		// Deleting everything shows the "no scores" message and empties the table.
		confirm(tab, R.id.button_delete_all);
		ViewAnimator flipper = tab.findViewById(R.id.list_and_message_view_flipper);
		assertEquals(a.getString(R.string.no_scores), ((TextView) flipper.getCurrentView()).getText().toString());
		assertEquals(0, DatabaseAccessor.getScores().size());
	}

	/**
	 * Confirms the button's dialog, then waits until the list page (child 1) is shown again.
	 */
	private static void confirm(View tab, int button) {
		tab.findViewById(button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		TestSupport.waitFor(() -> ((ViewAnimator) tab.findViewById(R.id.main_view_flipper)).getDisplayedChild() == 1);
	}

	private static void assertNames(ListView list, String... names) {
		// Waits for the row count first, so rows are only read once the list has been rebuilt.
		TestSupport.waitFor(() -> list.getChildCount() == names.length);
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], text(list.getChildAt(i), R.id.score_type));
		}
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
