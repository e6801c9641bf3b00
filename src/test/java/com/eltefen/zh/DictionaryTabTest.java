/*
 * Robolectric tests for the dictionary tab of DictionaryActivity: typed or tapped suggestions, the
 * IME search key, the translate button, tappable related words, the study-plan toggle,
 * text-to-speech, voice input and text shared from other apps. Each test starts a fresh activity
 * through TestSupport.start and stores it in the field a, which the private helpers read. They act
 * on views and then check three things: the output view, the input field and the related-words
 * list flattened into a string. Because results can arrive after the click, checks go through
 * waitOutput, whose condition is handed to TestSupport.waitFor.
 */
package com.eltefen.zh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.preference.PreferenceManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.zalnotor.bd.DatabaseAccessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTabTest {

	/**
	 * Set at the start of every test; all instance helpers read it, so none may be called before
	 * TestSupport.start has run.
	 */
	private DictionaryActivity a;

	@Test
	public void lookUpBySuggestionSearchKeyAndTranslate() {
		a = TestSupport.start(null);
		AutoCompleteTextView input = a.findViewById(R.id.input_text_view);
		// With auto-search on, one letter is enough to produce suggestions: "b" gives exactly the
		// three words listed.
		input.setText("b");
		assertEquals("[Beautiful, Big, Book]", suggestions(input));
		input.setText("boo");
		input.showDropDown();
		TestSupport.idle();
		// Choosing the first dropdown row and completing it starts a lookup with no click on the
		// translate button; the field then holds the dictionary's capitalised form "Book".
		input.setListSelection(0);
		input.performCompletion();
		waitOutput("书");
		assertEquals("Book", text(R.id.input_text_view));
		assertEquals("noun: 书 (Book); 书本 (Book, Volume); 书籍 (Books) | verb: 预订 (Book, Reserve); 订票 (Book a ticket)", related());

		input.setText("run");
		// The keyboard's search action also starts a lookup, the same as the translate button.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitOutput("跑");
		assertEquals("verb: 跑 (Run, Jog); 奔跑 (Run, Sprint, Dash); 经营 (Manage, Operate) | noun: 跑步 (Running, Jog)", related());

		translate("hello");
		// Output and related text are joined into one string, so the check only passes if "hello"
		// has a meaning and no related groups at all.
		assertEquals("你好", text(R.id.output_view) + related());
		translate("xyz");
		assertToast(R.string.message_no_word_found);
		// A word that is not found clears both the meaning and the related list, not just the
		// meaning.
		assertEquals("", text(R.id.output_view) + related());
		translate("");
		assertToast(R.string.message_no_text_to_translate);

		// commit() writes synchronously, so the very next setText already sees auto-search
		// switched off and gets no suggestions.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("KEY_AUTO_SEARCH_ON_OFF", false).commit();
		input.setText("b");
		assertEquals("[]", suggestions(input));
	}

	@Test
	public void tappedRelatedWordLooksItselfUp() {
		a = TestSupport.start(null);
		translate("apple");
		assertEquals("noun: 苹果 (Apple); 苹果树 (Apple tree); 水果 (Fruit)", related());
		// Child 2 of the "noun" group under apple is 水果, and its English line is "Fruit"; tapping
		// that span looks the word up.
		tap(0, 2, "Fruit");
		waitOutput("水果");
		assertEquals("noun: 水果 (Fruit); 苹果 (Apple); 果实 (Fruit, Produce)", related());
		tap(0, 1, "Apple");
		waitOutput("苹果");
		// "Apple tree" is a single span, so the whole phrase is looked up; there is no entry for
		// it, so the output is empty while the input keeps the phrase.
		tap(0, 1, "Apple tree");
		waitOutput("");
		assertEquals("Apple tree", text(R.id.input_text_view));
	}

	@Test
	public void studyPlanButtonAddsAndRemovesTheShownWord() {
		a = TestSupport.start(null);
		TextView button = a.findViewById(R.id.button_add_to_studyplan);
		ListView plan = a.findViewById(R.id.tab_study_plan).findViewById(R.id.list_view);
		button.performClick();
		assertToast(R.string.message_no_text_to_add_to_study_plan);
		// Taken before any add, so it sets a lower bound on the timestamp stored for the plan
		// entry.
		long before = System.currentTimeMillis();
		String[] words = { "apple", "book", "apple" };
		// Trace: apple (add, then remove label, 1 entry), book (add, then remove, 2 entries),
		// apple again (remove label shown because it is already planned, then add, 1 entry),
		// leaving only book.
		for (int i = 0; i < words.length; i++) {
			translate(words[i]);
			assertEquals(label(i < 2), button.getText().toString());
			button.performClick();
			assertEquals(label(i == 2), button.getText().toString());
			int count = i == 1 ? 2 : 1;
			TestSupport.waitFor(() -> plan.getAdapter().getCount() == count);
		}
		// Adapter items are String arrays, and index 1 holds the displayed word.
		assertEquals("Book", ((String[]) plan.getAdapter().getItem(0))[1]);
		Map<String, Long> stored = new HashMap<String, Long>();
		// Each stored row is [word, time as text]; the map is compared with the activity's
		// in-memory plan.
		for (String[] row : DatabaseAccessor.getStudyPlan()) {
			stored.put(row[0], Long.parseLong(row[1]));
		}
		assertEquals(stored, a.getCurrentStudyPlan());
		long time = stored.values().iterator().next();
		assertTrue(stored.size() == 1 && time >= before && time <= System.currentTimeMillis());
	}

	@Test
	public void pronounceSpeaksTheField() {
		a = TestSupport.start(null);
		for (String word : new String[] { "Hello", "Water", "" }) {
			((TextView) a.findViewById(R.id.input_text_view)).setText(word);
			a.findViewById(R.id.button_pronunce).performClick();
			// An empty field speaks nothing, so the last spoken text is still "Water" from the
			// step before, and a toast appears instead.
			assertEquals(word.isEmpty() ? "Water" : word,
					shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		}
		assertToast(R.string.message_no_text_to_pronounce);
	}

	@Test
	public void speechInputOnlyWithRecognizerAndOnline() {
		// With no recognizer registered, the button is hidden at start-up.
		assertEquals(View.GONE, TestSupport.start(null).findViewById(R.id.button_speech_to_text).getVisibility());
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		// Visibility is decided when the activity starts, so the resolve info must be registered
		// before the second start.
		shadowOf(TestSupport.context().getPackageManager())
				.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		a = TestSupport.start(null);
		View button = a.findViewById(R.id.button_speech_to_text);
		assertEquals(View.VISIBLE, button.getVisibility());

		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The connected network is saved here so it can be restored once the offline dialog has
		// been checked.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		button.performClick();
		assertEquals(a.getString(R.string.go_online_request), alertMessage());
		// The dialog's positive button opens the system wireless settings.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

		shadowOf(cm).setActiveNetworkInfo(online);
		speechResult(Activity.RESULT_OK, "water");
		waitOutput("水");
		// Recognized text is normalised, so "FRIEND" ends up in the field as "Friend".
		speechResult(Activity.RESULT_OK, "FRIEND");
		waitOutput("朋友");
		// The two arrays are paired by index; the final RESULT_OK comes with no matches and so
		// produces the same message as RESULT_NO_MATCH.
		int[] codes = { RecognizerIntent.RESULT_AUDIO_ERROR, RecognizerIntent.RESULT_CLIENT_ERROR,
				RecognizerIntent.RESULT_NETWORK_ERROR, RecognizerIntent.RESULT_NO_MATCH,
				RecognizerIntent.RESULT_SERVER_ERROR, Activity.RESULT_OK };
		String[] messages = { "Please check audio settings", "Client Error", "Please check network status",
				"No result match", "Google Server Error", "No result match" };
		for (int i = 0; i < codes.length; i++) {
			speechResult(codes[i]);
			assertEquals(messages[i], alertMessage());
		}
		// None of the failed results changed the field, which still holds the last good match.
		assertEquals("Friend", text(R.id.input_text_view));
	}

	@Test
	public void sentTextIsLookedUpOnTabZero() {
		// Shared text is trimmed and capitalised before lookup: " happy " becomes "Happy".
		a = TestSupport.start(send(Intent.ACTION_SEND, " happy "));
		ViewAnimator tabs = a.findViewById(R.id.tab_content);
		waitOutput("快乐的");
		assertEquals("Happy", text(R.id.input_text_view));
		a.setCurrentTab(1);
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		// An ACTION_VIEW intent leaves the current tab at 1 and does not look anything up.
		instrumentation.callActivityOnNewIntent(a, send(Intent.ACTION_VIEW, "eat"));
		TestSupport.idle();
		assertEquals(1, tabs.getDisplayedChild());
		// An ACTION_SEND intent switches back to tab 0 and looks the text up.
		instrumentation.callActivityOnNewIntent(a, send(Intent.ACTION_SEND, "big"));
		waitOutput("大的");
		assertEquals(0, tabs.getDisplayedChild());
		assertEquals("Big", text(R.id.input_text_view));
	}

	private static Intent send(String action, String text) {
		return new Intent(action).putExtra(Intent.EXTRA_TEXT, text);
	}

	/**
	 * Needs the button to be visible (recognizer registered) and the device online, so that the
	 * click starts a recognizer request for a result.
	 */
	private void speechResult(int code, String... matches) {
		a.findViewById(R.id.button_speech_to_text).performClick();
		Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.getAction());
		// With no matches passed, EXTRA_RESULTS is an empty list and not missing.
		shadowOf(a).receiveResult(started, code, new Intent()
				.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(matches))));
		TestSupport.idle();
	}

	private static String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * true gives the "add" label and false the "remove" label, matching what the button shows for
	 * a word not in the plan or already in it.
	 */
	private String label(boolean add) {
		return a.getString(add ? R.string.add_to_study_plan : R.string.remove_from_study_plan);
	}

	private void assertToast(int message) {
		assertEquals(a.getString(message), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Only starts the lookup; callers that need the meaning wait through waitOutput.
	 */
	private void translate(String word) {
		((TextView) a.findViewById(R.id.input_text_view)).setText(word);
		a.findViewById(R.id.button_translate).performClick();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void waitOutput(String meaning) {
		// The condition reads the output view each time it is evaluated, so it becomes true once
		// the meaning text is exactly equal.
		TestSupport.waitFor(() -> meaning.equals(text(R.id.output_view)));
	}

	private static String suggestions(AutoCompleteTextView input) {
		ArrayList<Object> items = new ArrayList<Object>();
		// With a null adapter the loop never runs and the result is "[]".
		for (int i = 0; input.getAdapter() != null && i < input.getAdapter().getCount(); i++) {
			items.add(input.getAdapter().getItem(i));
		}
		return items.toString();
	}

	/** "type: chinese (English, ...); ... | type: ..." */
	private String related() {
		// Groups are joined with " | " and children with "; ", for example "noun: 书 (Book); 书本
		// (Book, Volume)".
		ExpandableListView list = a.findViewById(R.id.expandable_list_view);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		StringBuilder out = new StringBuilder();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			out.append(g == 0 ? "" : " | ").append(adapter.getGroup(g)).append(":");
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				// A null convertView means a new child view is built, so the text read is what the
				// adapter produces right now.
				View child = adapter.getChildView(g, c, false, null, list);
				out.append(c == 0 ? " " : "; ").append(((TextView) child.findViewById(R.id.top_view)).getText())
						.append(" (").append(((TextView) child.findViewById(R.id.bottom_view)).getText()).append(")");
			}
		}
		return out.toString();
	}

	/** Taps the underlined word in the child's English line. */
	private void tap(int group, int child, String word) {
		ExpandableListView list = a.findViewById(R.id.expandable_list_view);
		TextView bottom = list.getExpandableListAdapter().getChildView(group, child, false, null, list)
				.findViewById(R.id.bottom_view);
		Spanned text = (Spanned) bottom.getText();
		// Every ClickableSpan whose covered text equals word is clicked, so a line such as "Book,
		// Volume" can be tapped on either word.
		for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
			if (word.equals(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString())) {
				span.onClick(bottom);
			}
		}
	}
}
