/*
 * Static SQLite data layer for a bilingual word list. It opens one helper with a shared read
 * handle and a shared write handle, then runs lookups, searches, inserts and deletes against the
 * eng, other, oten, type, study_plan and score tables. English words are stored upper-cased in eng
 * and joined by serial to their counterpart in other. An optional encrypted blob in other holds
 * groups of ids, which are decrypted, resolved through oten and rebuilt as nested JSON. initDB
 * must run before anything else, since every query goes through rdb or wdb. Most methods catch,
 * print and swallow exceptions, returning null, false or whatever they had built so far.
 */
package com.zalnotor.bd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.zalnotor.utils.EncryptionUtils;
import com.zalnotor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class DatabaseAccessor {

	/**
	 * Shared handles: null until initDB succeeds, and reset to null by closeDB.
	 */
	public static DatabaseHelper myDbHelper = null;
	public static SQLiteDatabase rdb = null;
	public static SQLiteDatabase wdb = null;

	/**
	 * Only the first call, or the first after closeDB, opens anything. The guard checks myDbHelper
	 * alone, so once the helper is assigned a later call does nothing even if openDataBase threw.
	 * Being synchronized on the class stops two threads from each building a helper.
	 */
	public static final synchronized void initDB(Context context) throws Exception {
		if (myDbHelper == null) {
			myDbHelper = new DatabaseHelper(context);
			myDbHelper.openDataBase();
			rdb = myDbHelper.getReadableDatabase();
			wdb = myDbHelper.getWritableDatabase();
		}
	}

	public static final synchronized void closeDB() {
		if (myDbHelper != null) {
			myDbHelper.close();
			// They stay null when initDB failed after creating the helper
			if (rdb != null) {
				rdb.close();
			}
			if (wdb != null) {
				wdb.close();
			}
			// Clearing all three lets the next initDB open a fresh helper and handles.
			myDbHelper = null;
			rdb = null;
			wdb = null;
		}
	}

	/**
	 * COUNT(*) always yields exactly one row, so the loop body runs once and ret is true when that
	 * count is above zero. A failed query is printed and reported as false.
	 */
	public static final boolean doesExistsTable(String tableName) {
		boolean ret = false;
		try {
			String qry = "SELECT COUNT(*) FROM sqlite_master WHERE (type='table') AND (name='" + tableName + "')ORDER BY name;";
			Cursor cursor = rdb.rawQuery(qry, null);
			while (cursor.moveToNext()) {
				if (Integer.parseInt(cursor.getString(0)) > 0)
					ret = true;
			}
			cursor.close();
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Any new table gets the fixed id/name schema, and an existing table with that name is left
	 * untouched.
	 */
	public static final void createTableIfDoesNotExists(String tableName) {
		try {
			wdb.execSQL("create table if not exists " + tableName + "(id INTEGER PRIMARY KEY, name TEXT)");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns [serial, word with initial capital, other-language word], or null when eng has no
	 * match. ret[2] stays null if other has no row for the serial. The word is upper-cased to
	 * match how addWord stores it, and each single quote is doubled so it fits inside the quoted
	 * literal, for example "don't" becomes DON''T.
	 */
	public static final String[] findWord(String word) {
		String[] ret = null;
		try {
			String[] selections = null;
			String qry = String.format("SELECT serial,word FROM eng WHERE word = '%s' ", word.toUpperCase().replace("'", "''"));
			Cursor cursor = rdb.rawQuery(qry, selections);
			if (cursor.moveToNext()) {
				ret = new String[3];
				ret[0] = cursor.getString(0);
				ret[1] = Utils.initCap(cursor.getString(1));
			}
			cursor.close();

			if (ret != null) {
				// The serial read from eng is the join key into other.
				qry = String.format("SELECT word FROM other WHERE serial = %s ", ret[0]);
				cursor = rdb.rawQuery(qry, selections);
				if (cursor.moveToNext()) {
					ret[2] = cursor.getString(0);
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * The row id returned by the eng insert is stored as other.serial, which links the pair.
	 * insertOrThrow throws on failure, so a failed eng insert skips the second insert, while a
	 * failed other insert leaves the eng row in place.
	 */
	public static void addWord(String word, String meaning) {
		try {
			ContentValues values = new ContentValues();
			values.put("word", word.toUpperCase());
			long id = wdb.insertOrThrow("eng", null, values);

			ContentValues values1 = new ContentValues();
			values1.put("serial", id);
			values1.put("word", meaning);
			wdb.insertOrThrow("other", null, values1);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void updateWordMeaning(String serial, String meaning) {
		try {
			ContentValues values = new ContentValues();
			values.put("word", meaning);
			// serial is written into the WHERE clause unquoted, so it must be numeric text.
			wdb.update("other", values, " serial = " + serial + " ", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prefix search with the pattern bound as a parameter, for example "ab" becomes "AB%". Results
	 * are sorted ascending and capped at count, and each row is [serial, word with initial
	 * capital].
	 */
	public static final List<String[]> searchWords(String startWith, int count) {
		List<String[]> ret = new ArrayList<String[]>();
		try {
			String[] selections = { startWith.toUpperCase() + "%" };
			String qry = String.format("SELECT serial,word FROM eng WHERE word like ? ORDER BY word ASC LIMIT %d ", count);
			Cursor cursor = rdb.rawQuery(qry, selections);
			while (cursor.moveToNext()) {
				String[] row = { cursor.getString(0), Utils.initCap(cursor.getString(1)) };
				ret.add(row);
			}
			cursor.close();
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns [id, other-language word, nested JSON], or null when other has no row for id. The
	 * blob decrypts to an array of arrays. In each inner array the first element is kept as is,
	 * and the remaining elements are oten serials that are replaced by their oten entries. For
	 * example, [[2,5,7],[3,9]] gives the ids "5,7,9". If oten holds 5 and 9 but not 7, the result
	 * is [[2,E5],[3,E9]], because missing ids are dropped. Blobs of 10 bytes or fewer are skipped,
	 * and then ret[2] stays null.
	 */
	public static final String[] getDataFromId(String id) {
		String[] ret = null;
		try {
			String[] selections = null;
			String qry = String.format("SELECT word,ed FROM other WHERE serial = %s ", id);
			Cursor cursor = rdb.rawQuery(qry, selections);
			JSONArray allIds = null;
			String otherIds = null;
			if (cursor.moveToNext()) {
				ret = new String[3];
				ret[0] = id;
				ret[1] = cursor.getString(0);

				if (!cursor.isNull(1)) {
					byte[] data = cursor.getBlob(1);
					if (data.length > 10) {
						allIds = new JSONArray(new String(EncryptionUtils.decrypt(data), "UTF-8"));
						otherIds = getOtherIds(allIds);
					}
				}

			}
			cursor.close();

			// otherIds is non-null only if allIds was parsed, so allIds cannot be null inside this
			// block.
			if (otherIds != null) {
				SparseArray<JSONArray> map = getOtherWords(otherIds);
				JSONArray retArray = new JSONArray();
				int len = allIds.length();
				for (int i = 0; i < len; i++) {
					JSONArray innerArray = allIds.getJSONArray(i);
					JSONArray innerRetArray = new JSONArray();

					innerRetArray.put(innerArray.getInt(0));

					int len2 = innerArray.length();
					for (int j = 1; j < len2; j++) {
						JSONArray val = map.get(innerArray.getInt(j));
						if (val != null) {
							innerRetArray.put(val);
						}
					}
					retArray.put(innerRetArray);

				}
				ret[2] = retArray.toString();

				return ret;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Same result and JSON rebuild as getDataFromId, but the row is found through a subquery on
	 * eng with the upper-cased word bound as a parameter. ret[0] is the serial read from other.
	 */
	public static final String[] getDataFromWord(String word) {
		String[] ret = null;
		try {
			word = word.toUpperCase();
			String[] selections = { word };
			String qry = "SELECT serial,word,ed FROM other WHERE serial = (SELECT serial FROM eng WHERE word = ?)";
			Cursor cursor = rdb.rawQuery(qry, selections);
			JSONArray allIds = null;
			String otherIds = null;
			if (cursor.moveToNext()) {
				ret = new String[3];
				ret[0] = cursor.getString(0);
				ret[1] = cursor.getString(1);
				if (!cursor.isNull(2)) {
					byte[] data = cursor.getBlob(2);
					if (data.length > 10) {
						allIds = new JSONArray(new String(EncryptionUtils.decrypt(data), "UTF-8"));
						otherIds = getOtherIds(allIds);
					}
				}

			}
			cursor.close();

			if (otherIds != null) {
				SparseArray<JSONArray> map = getOtherWords(otherIds);
				JSONArray retArray = new JSONArray();
				int len = allIds.length();
				for (int i = 0; i < len; i++) {
					JSONArray innerArray = allIds.getJSONArray(i);
					JSONArray innerRetArray = new JSONArray();

					innerRetArray.put(innerArray.getInt(0));

					int len2 = innerArray.length();
					for (int j = 1; j < len2; j++) {
						JSONArray val = map.get(innerArray.getInt(j));
						if (val != null) {
							innerRetArray.put(val);
						}
					}
					retArray.put(innerRetArray);

				}
				ret[2] = retArray.toString();

				return ret;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Flattens every element after the first of each inner array into a comma-separated list,
	 * keeping duplicates, for example [[2,5,7],[3,9]] gives "5,7,9". Returns null when no inner
	 * array has a second element. A parse failure part-way returns the list built up to that
	 * point.
	 */
	private static final String getOtherIds(JSONArray allIds) {
		String ret = null;
		try {
			int len = allIds.length();
			for (int i = 0; i < len; i++) {
				JSONArray innerArray = allIds.getJSONArray(i);
				int len2 = innerArray.length();
				for (int j = 1; j < len2; j++) {
					if (ret == null) {
						ret = Integer.toString(innerArray.getInt(j));
					} else {
						ret = ret + "," + Integer.toString(innerArray.getInt(j));
					}
				}
			}
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * ids is placed directly into the IN list. Each entry is [ot, followed by each decrypted en
	 * word], keyed by serial. An en blob of 4 bytes or fewer, or a null one, leaves only ot in the
	 * entry. A repeated serial overwrites the earlier entry. On failure the entries read so far
	 * are returned.
	 */
	public static final SparseArray<JSONArray> getOtherWords(String ids) {
		SparseArray<JSONArray> ret = new SparseArray<JSONArray>();
		try {
			String[] selections = null;
			String qry = "SELECT serial,ot,en FROM oten WHERE serial IN (" + ids + ") ";
			Cursor cursor = rdb.rawQuery(qry, selections);
			while (cursor.moveToNext()) {
				JSONArray entry = new JSONArray();
				int id = cursor.getInt(0);
				entry.put(cursor.getString(1));
				if (!cursor.isNull(2)) {
					byte[] data = cursor.getBlob(2);
					if (data.length > 4) {
						String words = new String(EncryptionUtils.decrypt(data), "UTF-8");
						JSONArray enWords = new JSONArray(words);
						int len = enWords.length();
						for (int i = 0; i < len; i++) {
							entry.put(enWords.get(i));
						}

					}
				}
				ret.put(id, entry);
			}
			cursor.close();

			return ret;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Maps each type serial to its ps text, and returns an empty map if the query fails.
	 */
	public static final SparseArray<String> getTypeMapping() {
		SparseArray<String> ret = new SparseArray<String>();
		try {
			String[] selections = null;
			String qry = "SELECT serial,ps FROM type ";
			Cursor cursor = rdb.rawQuery(qry, selections);
			while (cursor.moveToNext()) {
				ret.put(cursor.getInt(0), cursor.getString(1));
			}
			cursor.close();

			return ret;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Exact match on the upper-cased word, bound as a parameter, so the check ignores case only as
	 * far as toUpperCase does.
	 */
	public static final boolean isWordInDatabase(String word) {
		boolean ret = false;
		try {
			word = word.toUpperCase();
			String[] selections = { word };
			String qry = "SELECT serial FROM eng WHERE word = ?";

			Cursor cursor = rdb.rawQuery(qry, selections);
			if (cursor.moveToNext()) {
				ret = true;
			}
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Rows are [serial, add_time] with no ORDER BY, so their order is whatever SQLite returns.
	 */
	public static final List<String[]> getStudyPlan() {
		List<String[]> ret = new ArrayList<String[]>();
		try {
			String[] selections = null;
			String qry = "SELECT serial,add_time FROM study_plan";
			Cursor cursor = rdb.rawQuery(qry, selections);
			while (cursor.moveToNext()) {
				String[] row = { cursor.getString(0), cursor.getString(1) };
				ret.add(row);
			}
			cursor.close();
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * insertOrThrow's failure is caught here, so a duplicate or bad serial only prints a stack
	 * trace.
	 */
	public static final void addToStudyPlan(String serial, long addTime) {
		try {
			ContentValues values = new ContentValues();
			values.put("serial", serial);
			values.put("add_time", addTime);
			wdb.insertOrThrow("study_plan", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void saveScore(String name, int value, int type, long performTime) {
		try {
			ContentValues values = new ContentValues();
			values.put("name", name);
			values.put("perform_time", performTime);
			values.put("val", value);
			values.put("type", type);
			wdb.insertOrThrow("score", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void removeFromStudyPlan(String serial) {
		try {
			// serial goes into the WHERE clause unquoted and must be numeric text.
			wdb.delete("study_plan", " serial = " + serial + " ", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Joins the serials into one IN list, for example ["4","9"] gives "serial IN (4,9)". An empty
	 * list leaves ids null and skips the delete.
	 */
	public static final void removeFromStudyPlan(List<String> serials) {
		try {
			String ids = null;
			for (int i = 0; i < serials.size(); i++) {
				if (ids == null) {
					ids = serials.get(i);
				} else {
					ids += "," + serials.get(i);
				}
			}
			if (ids != null) {
				wdb.delete("study_plan", " serial IN (" + ids + ") ", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the same IN list as removeFromStudyPlan(List), and an empty list deletes nothing.
	 */
	public static final void deleteScores(List<String> serials) {
		try {
			String ids = null;
			for (int i = 0; i < serials.size(); i++) {
				if (ids == null) {
					ids = serials.get(i);
				} else {
					ids += "," + serials.get(i);
				}
			}
			if (ids != null) {
				wdb.delete("score", " serial IN (" + ids + ") ", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null where clause makes delete remove every row of study_plan.
	 */
	public static final void removeFromStudyPlan() {
		try {
			wdb.delete("study_plan", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null where clause clears the whole score table.
	 */
	public static final void deleteScores() {
		try {
			wdb.delete("score", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns rows [serial, eng word with initial capital, other word, add_time], newest first.
	 * Each row array is held by both ret and map, so the later lookups fill slots 1 and 2 in
	 * place, and a slot stays null when its table has no row. With an empty plan ids stays null,
	 * the IN list reads "(null)", it matches nothing, and an empty list comes back.
	 */
	public static final List<String[]> getStudyPlanWithWord() {
		List<String[]> ret = new ArrayList<String[]>();
		try {
			String[] selections = null;
			String qry = "SELECT serial,add_time FROM  study_plan ORDER BY add_time DESC";
			Map<String, String[]> map = new HashMap<String, String[]>();

			Cursor cursor = rdb.rawQuery(qry, selections);
			String ids = null;
			while (cursor.moveToNext()) {
				String[] row = new String[4];
				row[0] = cursor.getString(0);
				row[3] = cursor.getString(1);
				map.put(row[0], row);
				ret.add(row);
				if (ids == null) {
					ids = row[0];
				} else {
					ids += "," + row[0];
				}
			}
			cursor.close();

			qry = "SELECT serial,word FROM eng WHERE serial IN (" + ids + ")";
			cursor = rdb.rawQuery(qry, null);
			while (cursor.moveToNext()) {
				String[] row = map.get(cursor.getString(0));
				if (row != null) {
					row[1] = Utils.initCap(cursor.getString(1));
				}
			}
			cursor.close();
			qry = "SELECT serial,word FROM other WHERE serial IN (" + ids + ")";
			cursor = rdb.rawQuery(qry, null);
			while (cursor.moveToNext()) {
				String[] row = map.get(cursor.getString(0));
				if (row != null) {
					row[2] = cursor.getString(1);
				}
			}
			cursor.close();

			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Each row is [serial, perform_time, name, val, type, "0"], newest first.
	 */
	public static final List<String[]> getScores() {
		List<String[]> ret = new ArrayList<String[]>();
		try {
			String[] selections = null;
			String qry = "SELECT serial,perform_time,name,val,type FROM  score ORDER BY perform_time DESC";
			Cursor cursor = rdb.rawQuery(qry, selections);
			while (cursor.moveToNext()) {
				String[] row = { cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4),
						"0" };
				ret.add(row);
			}
			cursor.close();
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * data alternates word and time, for example ["apple",100,"pear",200], and a trailing odd
	 * element is ignored by the halving. Words are upper-cased and quoted with sqlEscapeString
	 * into one IN list ('APPLE','PEAR'), then mapped back to serials. Words missing from eng are
	 * skipped. Each addToStudyPlan catches its own failure, so one bad insert does not stop the
	 * others.
	 */
	public static void addWordsToStudyPlan(JSONArray data) {
		try {
			String words = null;
			int len = data.length() / 2;
			for (int i = 0; i < len; i++) {
				String quotedWord = DatabaseUtils.sqlEscapeString(data.getString(i * 2).toUpperCase());
				if (words == null) {
					words = quotedWord;
				} else {
					words += "," + quotedWord;
				}
			}
			String[] selections = null;
			String qry = "SELECT serial,word FROM eng WHERE word IN (" + words + ")";
			Map<String, String> map = new HashMap<String, String>();
			Cursor cursor = rdb.rawQuery(qry, selections);
			while (cursor.moveToNext()) {
				map.put(cursor.getString(1).toUpperCase(), cursor.getString(0));
			}
			cursor.close();
			len = data.length() / 2;
			for (int i = 0; i < len; i++) {
				String word = data.getString(i * 2).toUpperCase();
				String serial = map.get(word);
				if (serial != null) {
					addToStudyPlan(serial, data.getLong(i * 2 + 1));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like getStudyPlanWithWord without the other-language column: rows are [serial, word with
	 * initial capital, add_time], newest first.
	 */
	public static final List<String[]> getStudyPlanWithEnglishWord() {
		List<String[]> ret = new ArrayList<String[]>();
		try {
			String[] selections = null;
			String qry = "SELECT serial,add_time FROM  study_plan ORDER BY add_time DESC";
			Map<String, String[]> map = new HashMap<String, String[]>();

			Cursor cursor = rdb.rawQuery(qry, selections);
			String ids = null;
			while (cursor.moveToNext()) {
				String[] row = new String[3];
				row[0] = cursor.getString(0);
				row[2] = cursor.getString(1);
				map.put(row[0], row);
				ret.add(row);
				if (ids == null) {
					ids = row[0];
				} else {
					ids += "," + row[0];
				}
			}
			cursor.close();

			qry = "SELECT serial,word FROM eng WHERE serial IN (" + ids + ")";
			cursor = rdb.rawQuery(qry, null);
			while (cursor.moveToNext()) {
				String[] row = map.get(cursor.getString(0));
				if (row != null) {
					row[1] = Utils.initCap(cursor.getString(1));
				}
			}
			cursor.close();

			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Unlike most methods here, this one lets exceptions reach the caller. It picks count random
	 * [serial, word with initial capital] rows, either only from the study plan or from all of eng
	 * minus words containing a single quote.
	 */
	public static final List<String[]> getMcqData(boolean isOnlyFromStudyPlan, int count) throws Exception {
		List<String[]> ret = new ArrayList<String[]>();
		String[] selections = null;
		String qry;
		if (isOnlyFromStudyPlan) {
			qry = "SELECT serial,word FROM eng WHERE  (serial IN ( SELECT serial FROM study_plan)) ORDER BY RANDOM() LIMIT " + count;
		} else {
			qry = "SELECT serial,word FROM eng  WHERE (word not like \"%'%\") ORDER BY RANDOM() LIMIT " + count;
		}
		Cursor cursor = rdb.rawQuery(qry, selections);
		while (cursor.moveToNext()) {
			String[] row = { cursor.getString(0), Utils.initCap(cursor.getString(1)) };
			ret.add(row);
		}
		cursor.close();
		return ret;
	}

	/**
	 * info is [serial, display word], as built by the other getMcqData. isEnToOther chooses
	 * whether the English word is the question and the other-language word the answer, or the
	 * reverse. The correct other-language word seeds forbiddenList so that no wrong answer repeats
	 * it.
	 */
	public static final McqData getMcqData(String[] info, boolean isEnToOther, boolean isOnlyFromStudyPlan) {
		McqData ret = new McqData();
		try {
			List<String> forbiddenList = new ArrayList<String>();
			String[] selections = null;
			if (isEnToOther) {
				ret.setQuestion(info[1]);
			} else {
				ret.setAnswer(info[1]);
			}
			String qry = "SELECT word FROM other WHERE  (serial = " + info[0] + ") ";
			Cursor cursor = rdb.rawQuery(qry, selections);
			if (cursor.moveToNext()) {
				String otherLangWord = cursor.getString(0);
				forbiddenList.add(otherLangWord);
				if (isEnToOther) {
					ret.setAnswer(otherLangWord);
				} else {
					ret.setQuestion(otherLangWord);
				}

			}

			cursor.close();
			String qry1;
			Cursor cursor1;
			// i counts accepted distractors and only advances on a word not yet used. Each pass
			// asks for the 3 - i still needed, for example LIMIT 2 once one is accepted, and the
			// pass repeats until all three slots are set.
			for (int i = 0; i < 3;) {
				if (isEnToOther) {
					// Excluding info[0]'s serial keeps the correct row out of the random picks.
					qry1 = "SELECT word FROM other WHERE ( serial !=  " + info[0] + "  ) ORDER BY RANDOM() LIMIT " + (3 - i);
					cursor1 = rdb.rawQuery(qry1, selections);
					while (cursor1.moveToNext()) {
						String otherLangWord = cursor1.getString(0);
						if (!forbiddenList.contains(otherLangWord)) {
							forbiddenList.add(otherLangWord);
							switch (i) {
							case 0:
								ret.setWrongAnswer1(otherLangWord);
								break;
							case 1:
								ret.setWrongAnswer2(otherLangWord);
								break;
							case 2:
								ret.setWrongAnswer3(otherLangWord);
								break;
							}
							i++;
						}
					}
					cursor1.close();
				} else {
					// Wrong English answers are given an initial capital before the duplicate
					// check, so they are compared in the same form as the shown words.
					qry1 = "SELECT word FROM eng WHERE ( serial != " + info[0] + " ) ORDER BY RANDOM() LIMIT " + (3 - i);
					cursor1 = rdb.rawQuery(qry1, selections);
					while (cursor1.moveToNext()) {
						String englishWord = Utils.initCap(cursor1.getString(0));
						if (!forbiddenList.contains(englishWord)) {
							forbiddenList.add(englishWord);
							switch (i) {
							case 0:
								ret.setWrongAnswer1(englishWord);
								break;
							case 1:
								ret.setWrongAnswer2(englishWord);
								break;
							case 2:
								ret.setWrongAnswer3(englishWord);
								break;
							}
							i++;
						}
					}
					cursor1.close();
				}

			}
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
