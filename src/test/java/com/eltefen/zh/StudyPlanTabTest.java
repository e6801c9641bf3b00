/*
 * Robolectric tests of the study plan tab, driven as a user would drive it. Words are added with
 * the study plan button on the dictionary tab, and the tab's list is then read through its
 * laid-out row views. The tests cover newest-first order, reloading after changes, looking up a
 * tapped row, deleting checked rows or all rows behind a confirm dialog, select-all, and the ad
 * appearing after a purchase change. Each test must call start first, because the other helpers
 * read the activity, tab and list fields it sets. Deletions are checked both in the activity's
 * in-memory plan and in the stored rows.
 */
package com.eltefen.zh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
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

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StudyPlanTabTest {

	/**
	 * All three are set by start() and read by every other helper.
	 */
	private DictionaryActivity activity;
	private View tab;
	private ListView list;

	/** Starts the app, adds the words from tab 0 as a user does, then opens the study plan tab. */
	private void start(String... words) {
		activity = TestSupport.start(null);
		for (String word : words) {
			add(word);
		}
		tab = activity.findViewById(R.id.tab_study_plan);
		list = tab.findViewById(R.id.list_view);
		activity.findViewById(R.id.tab_button_study_plan).performClick();
		// Each add toggles the word, so start("a", "a") would leave no rows and this wait for 2
		// rows would time out; the words must be distinct.
		await(words.length);
	}

	/** Types the word on tab 0 and clicks the study plan button (adds it, or removes it if there). */
	private void add(String word) {
		((TextView) activity.findViewById(R.id.input_text_view)).setText(word);
		activity.findViewById(R.id.button_add_to_studyplan).performClick();
		TestSupport.idle();
	}

	/** Waits until the list is loaded and laid out with n rows (none: the list is hidden, not laid out). */
	private void await(int n) {
		ViewAnimator main = tab.findViewById(R.id.main_view_flipper);
		// Rows must also be laid out, not just counted by the adapter, because rows() and check()
		// read child views; with no rows the list is hidden and never lays out, so only the
		// adapter count is awaited.
		TestSupport.waitFor(() -> main.getDisplayedChild() == 1 && list.getAdapter().getCount() == n
				&& (n == 0 || list.getChildCount() == n));
		int shown = ((ViewAnimator) tab.findViewById(R.id.list_and_message_view_flipper)).getDisplayedChild();
		// This flipper shows child 0, the message, for an empty plan, and child 1, the list,
		// otherwise.
		assertEquals(n == 0 ? 0 : 1, shown);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Gives "English translation;" per laid-out row in screen order, e.g. "Book 书;Apple 苹果;", and
	 * "" when nothing is laid out.
	 */
	private String rows() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			sb.append(text(list.getChildAt(i), R.id.english_word)).append(' ')
					.append(text(list.getChildAt(i), R.id.trans_word)).append(';');
		}
		return sb.toString();
	}

	private CheckBox check(int row) {
		return list.getChildAt(row).findViewById(R.id.check_box);
	}

	private void answer(int button, boolean yes) {
		tab.findViewById(button).performClick();
		// The click must open a dialog, since whichever alert dialog was shown last is the one
		// answered.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idle();
	}

	private static String serial(String word) {
		// Element 0 is the serial, the same key getCurrentStudyPlan uses, so the two can be
		// compared.
		return DatabaseAccessor.getDataFromWord(word)[0];
	}

	private static Set<String> stored() {
		Set<String> serials = new HashSet<String>();
		for (String[] row : DatabaseAccessor.getStudyPlan()) {
			serials.add(row[0]);
		}
		return serials;
	}

	@Test
	public void listsNewestFirstAndReloadsOnChange() {
		start();
		assertEquals("", rows());

		// Adding while tab 0 is shown and then switching back checks that the list reloads on
		// return.
		activity.setCurrentTab(0);
		add("apple");
		add("book");
		activity.setCurrentTab(1);
		await(2);
		// Book was added after apple and is listed first.
		assertEquals("Book 书;Apple 苹果;", rows());
		long added = activity.getCurrentStudyPlan().get(serial("book"));
		// The time cell shows the plan's stored add time as yyyy-MM-dd HH:mm in the default time
		// zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(added)),
				text(list.getChildAt(0), R.id.time_view));

		// Adding a word already in the plan removes it, and the open list must reload to one row.
		add("book");
		await(1);
		assertEquals("Apple 苹果;", rows());
	}

	@Test
	public void tappingRowLooksWordUpOnDictionaryTab() {
		start("apple", "book");
		// Row 1 is Apple in newest-first order; the lookup result arrives later, hence the wait on
		// the output view.
		list.getChildAt(1).performClick();
		assertEquals(0, ((ViewAnimator) activity.findViewById(R.id.tab_content)).getDisplayedChild());
		TextView output = activity.findViewById(R.id.output_view);
		TestSupport.waitFor(() -> "苹果".equals(output.getText().toString()));
		assertEquals("Apple", ((TextView) activity.findViewById(R.id.input_text_view)).getText().toString());
	}

	@Test
	public void deletesCheckedOrAllAfterConfirmation() {
		start("apple", "book", "water");
		// Rows are Water, Book, Apple, so row 1 marks Book.
		check(1).performClick();
		answer(R.id.button_delete_selected, false);
		assertEquals("Water 水;Book 书;Apple 苹果;", rows());
		assertEquals(3, stored().size());

		answer(R.id.button_delete_selected, true);
		await(2);
		assertEquals("Water 水;Apple 苹果;", rows());
		Set<String> left = new HashSet<String>(Arrays.asList(serial("water"), serial("apple")));
		// The in-memory plan and the database must both lose Book and agree.
		assertEquals(left, activity.getCurrentStudyPlan().keySet());
		assertEquals(left, stored());

		answer(R.id.button_delete_all, false);
		assertEquals(2, list.getChildCount());
		assertEquals(left, stored());
		answer(R.id.button_delete_all, true);
		await(0);
		assertTrue(activity.getCurrentStudyPlan().isEmpty());
		assertTrue(stored().isEmpty());

		// Empty plan: select-all, delete checked and delete all leave the message shown.
		tab.findViewById(R.id.check_box_all).performClick();
		answer(R.id.button_delete_selected, true);
		await(0);
		answer(R.id.button_delete_all, true);
		await(0);
	}

	@Test
	public void selectAllChecksAndUnchecksEveryRow() {
		start("apple", "book");
		View all = tab.findViewById(R.id.check_box_all);
		all.performClick();
		// Idling runs anything the click posted before the row boxes are read.
		TestSupport.idle();
		assertTrue(check(0).isChecked() && check(1).isChecked());
		all.performClick();
		TestSupport.idle();
		assertTrue(!check(0).isChecked() && !check(1).isChecked());
	}

	@Test
	public void purchaseChangeShowsAdWhileUnpaid() {
		start();
		View ad = tab.findViewById(R.id.ad_view);
		// Before any purchase change, the ad stays hidden.
		assertEquals(View.GONE, ad.getVisibility());
		// commit() writes at once; a new change time makes the tab check the purchase again, and
		// with nothing purchased the ad is shown.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putLong("IN_APP_PURCHASED_ITEM_CHANGED_TIME", System.currentTimeMillis()).commit();
		TestSupport.idle();
		assertEquals(View.VISIBLE, ad.getVisibility());
	}
}
