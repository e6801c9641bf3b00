/*
 * Robolectric tests of what happens when the app starts from its launcher intent. The first test
 * checks that the dictionary database file exists, that each of the four tabs is filled with its
 * own layout, and that each tab button switches to its tab. The second test plants a study plan
 * row in an older-named database file and starts the app. It checks that the row survives the
 * upgrade and that the old file is deleted. It also checks that a database file marked with a
 * higher version is dropped.
 */
package com.eltefen.zh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.ViewAnimator;

import com.zalnotor.bd.DatabaseAccessor;
import com.zalnotor.bd.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherAssemblesDatabaseAndShowsFourTabs() {
		DictionaryActivity activity = TestSupport.start(null);
		// File.length() is 0 for a file that does not exist, so a positive length means the start
		// left a non-empty database file behind.
		assertTrue(activity.getDatabasePath("pbd8.db").length() > 0);
		int[] tabs = {R.id.tab_dictionary, R.id.tab_study_plan, R.id.tab_games, R.id.tab_others};
		String[] labels = {"Dictionary", "Study plan", "Games", "Others"};
		int[] buttons = {R.id.tab_button_dictionary, R.id.tab_button_study_plan, R.id.tab_button_games, R.id.tab_button_others};
		// Each id must be found inside the single child of the matching tab, which proves the
		// right layout was inflated into that tab.
		int[] roots = {R.id.input_text_view, R.id.list_and_message_view_flipper, R.id.button_score, R.id.button_settings};
		ViewAnimator content = activity.findViewById(R.id.tab_content);
		for (int i = 0; i < 4; i++) {
			ViewAnimator tab = activity.findViewById(tabs[i]);
			assertEquals(1, tab.getChildCount());
			assertTrue(tab.getChildAt(0).findViewById(roots[i]) != null);
			Button button = activity.findViewById(buttons[i]);
			assertEquals(labels[i], button.getText().toString());
			button.performClick();
			// Clicking button i must show child i of tab_content, so the order of these arrays
			// must follow the order of tab_content's children.
			assertEquals(i, content.getDisplayedChild());
			assertTrue(button.isSelected());
		}
	}

	@Test
	public void studyPlanOfAnOlderDatabaseIsAddedAgain() {
		Context context = TestSupport.context();
		DatabaseAccessor.closeDB();
		// manageDatabase is called directly to produce pbd8.db without an activity, so the row
		// below can be written with plain SQL before any start.
		DatabaseHelper.manageDatabase(context);
		File current = context.getDatabasePath("pbd8.db");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(current.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues values = new ContentValues();
		// Serial 4 and time 1234 are markers: after the start, getCurrentStudyPlan must map the
		// string "4" to 1234, and the English word for serial 4 must read "Run".
		values.put("serial", 4);
		values.put("add_time", 1234L);
		db.insert("study_plan", null, values);
		db.close();
		// Renaming pbd8.db to pbd7.db makes the file look like the previous version's database;
		// renameTo reports failure by returning false, hence the assert.
		assertTrue(current.renameTo(context.getDatabasePath("pbd7.db")));

		DictionaryActivity activity = TestSupport.start(null);

		assertEquals(Long.valueOf(1234L), activity.getCurrentStudyPlan().get("4"));
		assertEquals("Run", DatabaseAccessor.getStudyPlanWithEnglishWord().get(0)[1]);
		// The row can only have reached the current database by being copied, since the old file
		// is gone.
		assertTrue(!context.getDatabasePath("pbd7.db").exists());

		// A file from a newer version can't be opened as version 8: the shipped database replaces it
		SQLiteDatabase newer = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("pbd9.db"), null);
		// setVersion writes SQLite's user_version, here one above the 8 the app expects.
		newer.setVersion(9);
		newer.close();
		TestSupport.start(null);
		// A word lookup that succeeds proves a working dictionary is in place after the start.
		assertTrue(DatabaseAccessor.findWord("run") != null);
		assertTrue(!context.getDatabasePath("pbd9.db").exists());
	}
}
