/*
 * Runs a dictionary lookup screen: text typed, spoken, broadcast or tapped in a result is looked
 * up in the database, and the result is shown as a formatted summary plus an expandable list of
 * grouped entries. Typing fills a suggestion map from word to id, so later lookups of a suggested
 * word go by id and other text goes by word. Lookups either run in an AsyncTask
 * (processTextWithThread) or synchronously (process). Both parse the same JSON into the shared
 * listItems list, which the inner adapter renders. Only process changes the study plan, in memory
 * and in the database, and the button label always reflects whether the current entry is in it.
 */
package com.eltefen.zh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.zalnotor.bd.DatabaseAccessor;
import com.zalnotor.items.ListItem;
import com.zalnotor.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class WordDetailsViewController extends AbstractViewController {

	/**
	 * Broadcast key that makes this controller fill the input with the message and look it up.
	 */
	public static final String BROADCAST_SEARCH_KEY = "BROADCAST_SEARCH_KEY";
	public static final String BROADCAST_SEARCH_KEY_IMMEDIATE = "BROADCAST_SEARCH_KEY_IMMEDIATE";

	private AutoCompleteTextView inputField = null;
	private TextView outputField = null;

	/**
	 * Gravity from Utils, applied to the output view and each child's top text.
	 */
	private int otherLanguageGravity = Gravity.LEFT;

	/**
	 * Groups shown by the expandable list; cleared and refilled by each lookup, then read by the
	 * adapter after notifyDataSetChanged.
	 */
	private final List<ListItem> listItems = new ArrayList<ListItem>();

	/**
	 * Scale used for the group row padding in getGenericView.
	 */
	private float dpiFactor = 1.0f;

	private float englishTextSize = 0;
	private float otherTextSize = 0;

	/**
	 * Suggestion word to database id, filled by handleTextChange; lookups use it to prefer
	 * getDataFromId over getDataFromWord.
	 */
	private Map<String, String> map = new HashMap<String, String>();
	/**
	 * Backing list for the suggestion dropdown; cleared to show no suggestions while map keeps its
	 * entries.
	 */
	private List<String> words = new ArrayList<String>();

	/**
	 * Read from preference KEY_AUTO_SEARCH_ON_OFF, default true; when false typing fetches no
	 * suggestions.
	 */
	private boolean isAutoSearchEnable;

	// study plan
	private String addToStudyPlan;
	private String removeFromStudyPlan;

	private ViewAnimator mainViewAnimator;
	private ExpandableListView elv;
	private MyExpandableListAdapter mAdapter;
	private ImageButton speechToTextButton;
	private Button addToStudyPlanButton;
	private AsyncTask<String, String, String> processingTask;
	private Typeface typeface;
	/**
	 * One-shot flag set before a programmatic setText so the synchronous text-change callback
	 * shows no dropdown; handleTextChange resets it.
	 */
	private boolean hideAutoCompletePopUp;
	private View rootView;
	/**
	 * Study plan from DictionaryActivity, keyed by an entry's detailsInfo[0] with the time it was
	 * added as value.
	 */
	private Map<String, Long> studyPlanMap;
	/**
	 * Type code to group label, used as each list group's key.
	 */
	private SparseArray<String> mapping;

	/**
	 * Request code sent with the speech intent and checked in onActivityResult.
	 */
	private static final int START_SPEECH_TO_TEXT = 0x66;

	public WordDetailsViewController(AbstractTabRootManager tabRootManager) {
		super(tabRootManager, R.layout.word_details);

		try {
			rootView = getView();
			// The adapter must exist before init, which attaches it to the list view.
			mAdapter = new MyExpandableListAdapter(getActivity());

			// Initialize DPI factor for scaling.
			dpiFactor = Utils.getDPIFactor(getActivity());
			typeface = Utils.getTypeFace(getActivity());
			otherLanguageGravity = Utils.getGravity(getActivity());

			// Sizes and typeface are read here because init applies them to the views it finds;
			// calling init earlier would use the zero defaults.
			englishTextSize = Utils.getEnglishFontSize(getActivity());
			otherTextSize = Utils.getOtherFontSize(getActivity());

			mapping = DatabaseAccessor.getTypeMapping();

			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void broadcastMessageReceived(String key, String message) {
		try {
			if (BROADCAST_SEARCH_KEY.equals(key)) {

				if (inputField != null) {
					// setText fires the text watcher at once, so the flag must be set first to
					// keep the dropdown closed for this programmatic change.
					hideAutoCompletePopUp = true;
					inputField.setText(Utils.initCap(message.trim()));

					processTextWithThread(inputField.getText().toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		try {
			super.onResume();

			// Shows the keyboard only for an empty input, so a screen that already holds a result
			// is not covered by it.
			inputField.requestFocus();
			if (inputField.getText().length() > 0) {
				Utils.hideKeyboard(getActivity());
			} else {
				Utils.showKeyboard(getActivity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final TextWatcher textWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			try {
				// With auto search off the suggestion map is not refreshed, and the button stays
				// disabled until a lookup succeeds.
				if (isAutoSearchEnable) {
					handleTextChange();
				} else {
					addToStudyPlanButton.setEnabled(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void afterTextChanged(Editable s) {

		}

	};

	/**
	 * Refreshes suggestions for the current text. Each row from searchWords is read as [id, word];
	 * the word goes into the dropdown list and into map with its id. Empty text also clears the
	 * output, the groups and the button state.
	 */
	private void handleTextChange() {
		try {
			String newText = inputField.getText().toString();

			map.clear();
			words.clear();
			if (newText.length() > 0) {
				List<String[]> filteredWords = DatabaseAccessor.searchWords(
						newText, 5);
				for (int i = 0; i < filteredWords.size(); i++) {
					words.add(filteredWords.get(i)[1]);
					map.put(filteredWords.get(i)[1], filteredWords.get(i)[0]);
				}
			} else {
				outputField.setText("");
				listItems.clear();
				addToStudyPlanButton.setEnabled(false);
				mAdapter.notifyDataSetChanged();
			}

			// Words are cleared after map is filled, so a suppressed dropdown still leaves ids
			// available for the lookup that follows.
			if (hideAutoCompletePopUp) {
				words.clear();
			}
			hideAutoCompletePopUp = false;

			// A new adapter is set each time instead of notifying the old one with the changed
			// list.
			ArrayAdapter<String> adap = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_1, words);
			inputField.setAdapter(adap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds views, applies sizes, typeface and gravity, and wires every listener. Must run after
	 * the fields set in the constructor and after getView gives rootView.
	 */
	private void init() throws Exception {
		hideAutoCompletePopUp = false;

		// Casting assumes the hosting activity is a DictionaryActivity; a different host throws
		// and the constructor only logs it.
		studyPlanMap = ((DictionaryActivity) getActivity())
				.getCurrentStudyPlan();

		addToStudyPlan = getString(R.string.add_to_study_plan);
		removeFromStudyPlan = getString(R.string.remove_from_study_plan);

		mainViewAnimator = rootView
				.findViewById(R.id.main_view_flipper);
		elv = rootView
				.findViewById(R.id.expandable_list_view);

		isAutoSearchEnable = getSharedPreferences().getBoolean(
				"KEY_AUTO_SEARCH_ON_OFF", true);

		inputField = rootView
				.findViewById(R.id.input_text_view);
		inputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishTextSize);
		// Suggestions start after one typed character.
		inputField.setThreshold(1);
		inputField.setMaxLines(1);

		speechToTextButton = rootView
				.findViewById(R.id.button_speech_to_text);
		addToStudyPlanButton = rootView
				.findViewById(R.id.button_add_to_studyplan);
		outputField = rootView.findViewById(R.id.output_view);
		outputField.setTypeface(typeface);
		outputField.setGravity(otherLanguageGravity);
		outputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherTextSize);

		// For a package name ending in ".bn" the output gets extra line spacing of 0.4 times its
		// text size, e.g. 20 px text adds 8 px per line.
		if (getActivity().getPackageName().endsWith(".bn")) {
			outputField.setLineSpacing(
					outputField.getPaint().getTextSize() * 0.4f, 1.0f);
		}

		addToStudyPlanButton.setEnabled(false);

		// Shows the animator's child at index 1 from the start.
		mainViewAnimator.setDisplayedChild(1);

		addToStudyPlanButton
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						try {
							Utils.hideKeyboard(getActivity());
							String newText = inputField.getText().toString();
							if (newText.length() > 0) {
								// Adds or removes the entry in the study plan, depending on
								// whether it is already there.
								process(newText, true, true);
							} else {
								addToStudyPlanButton.setEnabled(false);
								Toast.makeText(
										getActivity(),
										getString(R.string.message_no_text_to_add_to_study_plan),
										Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		rootView.findViewById(R.id.button_pronunce).setOnClickListener(
				new android.view.View.OnClickListener() {
					public void onClick(View v) {
						try {
							Utils.hideKeyboard(getActivity());
							String newText = inputField.getText().toString();
							if (newText.length() > 0) {
								((DictionaryActivity) getActivity())
										.speak(newText);
							} else {
								Toast.makeText(
										getActivity(),
										getString(R.string.message_no_text_to_pronounce),
										Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		rootView.findViewById(R.id.button_clear).setOnClickListener(
				new android.view.View.OnClickListener() {
					public void onClick(View v) {
						try {
							// Clearing runs a lookup of the empty string, which resets the output
							// and disables the button when nothing is found.
							inputField.setText("");
							processTextWithThread(inputField.getText()
									.toString());

							Utils.showKeyboard(getActivity());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		rootView.findViewById(R.id.button_translate).setOnClickListener(
				new android.view.View.OnClickListener() {
					public void onClick(View v) {
						try {
							Utils.hideKeyboard(getActivity());

							final String newText = inputField.getText()
									.toString();
							if (newText.length() > 0) {
								// addRemove is false, so this only shows the result and sets the
								// button label without touching the plan.
								process(newText, true, false);
							} else {
								addToStudyPlanButton.setEnabled(false);
								Toast.makeText(
										getActivity(),
										getString(R.string.message_no_text_to_translate),
										Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		inputField.addTextChangedListener(textWatcher);
		inputField
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0,
							View arg1, int position, long arg3) {
						try {
							Utils.hideKeyboard(getActivity());
							// Suggestion clicks set the input text before this runs, so the chosen
							// word is read back here.
							processTextWithThread(inputField.getText()
									.toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		inputField
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Only the IME search action is consumed; returning false lets other
						// actions keep their default handling.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							try {
								inputField.dismissDropDown();
								Utils.hideKeyboard(getActivity());
								processTextWithThread(inputField.getText()
										.toString());
							} catch (Exception e) {
								e.printStackTrace();
							}

							return true;
						} else {
							return false;
						}
					}
				});

		// Only offer speech input when a recognizer is installed
		PackageManager pm = getActivity().getPackageManager();
		// Asks which activities can handle the speech intent; with none, the button is hidden and
		// no listener is set.
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() == 0) {
			speechToTextButton.setVisibility(View.GONE);
		} else {
			speechToTextButton.setVisibility(View.VISIBLE);
			speechToTextButton
					.setOnClickListener(new android.view.View.OnClickListener() {
						public void onClick(View v) {
							if (Utils.isDeviceOnline(getActivity())) {
								startSpeechToTextActivity();
							} else {
								// Inform the user about the internet
								// connection
								showOfflineAlert();
							}
						}
					});
		}

		elv.setAdapter(mAdapter);
	}

	/**
	 * Looks up newText off the UI thread and rebuilds the display in onPostExecute. A running
	 * earlier task is cancelled first, which keeps results of older text out of the way. The study
	 * plan is only read here.
	 */
	private void processTextWithThread(final String newText) {
		if (processingTask != null && !processingTask.isCancelled()) {
			processingTask.cancel(true);
		}
		processingTask = new AsyncTask<String, String, String>() {
			private String[] detailsInfo;

			@Override
			protected String doInBackground(String... arg0) {
				try {
					// The map key is initCap of the text, matching how suggestion words are
					// stored, so a chosen suggestion resolves by id.
					String id = map.get(Utils.initCap(newText));
					if (id == null) {
						detailsInfo = DatabaseAccessor.getDataFromWord(newText);
					} else {
						detailsInfo = DatabaseAccessor.getDataFromId(id);
					}
					// detailsInfo is read as [id, summary text, JSON groups or null]; it stays
					// null when the lookup fails or throws.
					return null;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					if (detailsInfo == null) {
						addToStudyPlanButton.setEnabled(false);
						listItems.clear();
						mAdapter.notifyDataSetChanged();
						outputField.setText("");
					} else {
						listItems.clear();
						outputField.setText("");

						if (detailsInfo[2] != null) {
							// Each group is [typeCode, child...], each child a JSON array [text,
							// word...]. Child text is formatted; an empty word is replaced by the
							// searched text. For newText "Cat" and group [3, ["x", "a", ""]] the
							// result is key mapping.get(3) with child [formatted("x"), "a",
							// "Cat"].
							JSONArray jListItems = new JSONArray(detailsInfo[2]);
							for (int i = 0; i < jListItems.length(); i++) {
								JSONArray jValues = jListItems.getJSONArray(i);
								ListItem listItem = new ListItem();
								JSONArray vals = new JSONArray();
								// Index 0 holds the type code, so children start at 1.
								for (int j = 1; j < jValues.length(); j++) {
									JSONArray jArray = jValues
											.getJSONArray(j);
									JSONArray fArray = new JSONArray();
									// An empty child array stays empty; getChildView then reads
									// index 0 and its exception is caught.
									if (jArray.length() > 0) {
										fArray.put(Utils.getFormattedString(getActivity(), jArray.getString(0)));
										for (int k = 1; k < jArray.length(); k++) {
											String eText = jArray
													.getString(k);
											if ("".equals(eText))
												fArray.put(newText);
											else
												fArray.put(eText);
										}
									}
									vals.put(fArray);
								}
								listItem.setKey(mapping.get(jValues.getInt(0)));
								listItem.setVals(vals);
								listItems.add(listItem);
							}
						}

						outputField.setText(Utils.getFormattedString(getActivity(), detailsInfo[1]));
						mAdapter.notifyDataSetChanged();

						// The button label reflects the current study plan state only. Here the
						// plan itself is never changed; process with addRemove does that.
						Long time = studyPlanMap.get(detailsInfo[0]);
						if (time == null) {
							addToStudyPlanButton.setText(addToStudyPlan);
						} else {
							addToStudyPlanButton.setText(removeFromStudyPlan);
						}

						addToStudyPlanButton.setEnabled(true);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		processingTask.execute();
	}

	/**
	 * Cached child row views, stored as the row's tag so reused rows skip findViewById.
	 */
	class ChildViewHolder {
		TextView topTextView;
		TextView bottomTextView;
	}

	/**
	 * Renders listItems: one group per ListItem, labelled by its key, and one child per JSON array
	 * in its values. Observers are held in its own DataSetObservable, and the register, unregister
	 * and notify methods all go through it, so the list view receives notifyDataSetChanged from
	 * the lookups.
	 */
	public class MyExpandableListAdapter extends BaseExpandableListAdapter {

		private final DataSetObservable dataSetObservable = new DataSetObservable();

		private LayoutInflater mInflater;

		public MyExpandableListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Returns null when the position is missing or not an array, having logged the exception.
		 */
		public Object getChild(int groupPosition, int childPosition) {
			JSONArray ret = null;
			try {
				ret = listItems.get(groupPosition).getVals()
						.getJSONArray(childPosition);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}

		/**
		 * Ids are positions; with hasStableIds true, the list treats a row at the same position as
		 * the same item.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public int getChildrenCount(int groupPosition) {
			return listItems.get(groupPosition).getVals().length();
		}

		/**
		 * Builds the group row. Padding is 36 left and 8 elsewhere, times dpiFactor and truncated:
		 * at 1.5 that gives 54 px left and 12 px on the other sides.
		 */
		public TextView getGenericView() {
			// Layout parameters for the ExpandableListView
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			TextView textView = new TextView(getActivity());
			textView.setLayoutParams(lp);
			// Center the text vertically
			textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			// Set the text starting position
			textView.setPadding((int) (36 * dpiFactor),
					(int) (8 * dpiFactor), (int) (8 * dpiFactor),
					(int) (8 * dpiFactor));
			return textView;
		}

		/**
		 * Top text shows child element 0. Remaining elements become underlined, comma-separated
		 * words, each a link that looks that word up; with no extra elements the bottom view is
		 * hidden.
		 */
		public View getChildView(int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			try {
				ChildViewHolder holder;
				// A new row is inflated and styled only when no recycled row is given; styling is
				// done once here and kept on reuse.
				if (convertView == null) {
					convertView = mInflater.inflate(
							R.layout.group_child_content, null);
					holder = new ChildViewHolder();
					holder.topTextView = convertView
							.findViewById(R.id.top_view);
					holder.bottomTextView = convertView
							.findViewById(R.id.bottom_view);
					holder.topTextView.setTypeface(typeface);
					holder.topTextView.setGravity(otherLanguageGravity);
					holder.topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							otherTextSize);

					if (getActivity().getPackageName().endsWith(".bn")) {
						holder.topTextView.setLineSpacing(
								holder.topTextView.getPaint().getTextSize()
										* 0.4f, 1.0f);
					}

					holder.bottomTextView.setTextSize(
							TypedValue.COMPLEX_UNIT_PX, englishTextSize);
					convertView.setTag(holder);
				} else {
					holder = (ChildViewHolder) convertView.getTag();
				}
				final JSONArray ja = (JSONArray) getChild(groupPosition,
						childPosition);

				holder.topTextView.setText(ja.getString(0));
				if (ja.length() > 1) {
					String engWords = null;
					for (int i = 1; i < ja.length(); i++) {
						// Words w1, w2 give "<u>initCap(w1)</u>, <u>initCap(w2)</u>", so
						// Html.fromHtml yields one UnderlineSpan per word.
						if (engWords == null)
							engWords = "<u>" + Utils.initCap(ja.getString(i))
									+ "</u>";
						else
							engWords = engWords
									+ ", <u>"
									+ Utils.initCap(ja.getString(i)) + "</u>";
					}
					Spanned text = Html.fromHtml(engWords);

					final SpannableStringBuilder strBuilder = new SpannableStringBuilder(text);

					// Every underlined word becomes a clickable link
					UnderlineSpan[] underlines = strBuilder.getSpans(0, text.length(),
							UnderlineSpan.class);

					for (final UnderlineSpan span : underlines) {
						// Range and flags are captured per span so the clickable span covers
						// exactly the same word as its underline.
						final int start = strBuilder.getSpanStart(span);
						final int end = strBuilder.getSpanEnd(span);
						final int flags = strBuilder.getSpanFlags(span);

						// Clicking a word looks it up
						ClickableSpan lookUpLink = new ClickableSpan() {
							@Override
							public void onClick(View view) {
								try {
									// The flag keeps the dropdown closed for the setText that
									// follows.
									hideAutoCompletePopUp = true;
									String text = strBuilder.subSequence(start, end).toString();

									inputField.setText(text);

									processTextWithThread(inputField.getText()
											.toString());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						};
						strBuilder.setSpan(lookUpLink, start, end, flags);
					}
					// make the textView clickable
					holder.bottomTextView.setText(strBuilder);
					// LinkMovementMethod is needed for touches to reach the ClickableSpans.
					holder.bottomTextView.setMovementMethod(LinkMovementMethod
							.getInstance());

					holder.bottomTextView.setVisibility(View.VISIBLE);
				} else {
					holder.bottomTextView.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

		/**
		 * Returns an empty string for positions beyond the list.
		 */
		public Object getGroup(int groupPosition) {
			return (listItems != null && listItems.size() > groupPosition) ? listItems
					.get(groupPosition).getKey() : "";
		}

		public int getGroupCount() {
			return listItems.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// A new TextView is built on each call, ignoring convertView.
			TextView textView = getGenericView();
			textView.setText(getGroup(groupPosition).toString());
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishTextSize);
			return textView;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public boolean hasStableIds() {
			return true;
		}

		protected DataSetObservable getDataSetObservable() {
			return this.dataSetObservable;
		}

		/**
		 * These four methods use the private observable, so registration and notification stay
		 * consistent with each other.
		 */
		public void notifyDataSetChanged() {
			getDataSetObservable().notifyChanged();
		}

		public void notifyDataSetInvalidated() {
			getDataSetObservable().notifyInvalidated();
		}

		public void registerDataSetObserver(DataSetObserver observer) {
			getDataSetObservable().registerObserver(observer);
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
			getDataSetObservable().unregisterObserver(observer);
		}
	}

	/**
	 * Synchronous lookup with the same parsing as the background task. When nothing is found it
	 * clears the display and, if showToast, tells the user. When found and addRemove is true, it
	 * toggles the entry in studyPlanMap and the database, broadcasts the update key and flips the
	 * button label; otherwise it only sets the label. It runs on the calling thread and propagates
	 * exceptions.
	 */
	private void process(final String newText, boolean showToast,
			boolean addRemove) throws Exception {
		String foundID = map.get(Utils.initCap(newText));
		String[] detailsInfo;
		if (foundID == null) {
			detailsInfo = DatabaseAccessor.getDataFromWord(newText);
		} else {
			detailsInfo = DatabaseAccessor.getDataFromId(foundID);
		}

		if (detailsInfo == null) {
			addToStudyPlanButton.setEnabled(false);
			if (showToast)
				Toast.makeText(getActivity(),
						getString(R.string.message_no_word_found),
						Toast.LENGTH_LONG).show();
			listItems.clear();
			mAdapter.notifyDataSetChanged();
			outputField.setText("");
		} else {
			listItems.clear();
			outputField.setText("");

			if (detailsInfo[2] != null) {
				JSONArray jListItems = new JSONArray(detailsInfo[2]);
				for (int i = 0; i < jListItems.length(); i++) {
					ListItem listItem = new ListItem();
					JSONArray jValues = jListItems.getJSONArray(i);
					JSONArray vals = new JSONArray();

					for (int j = 1; j < jValues.length(); j++) {
						JSONArray jArray = jValues.getJSONArray(j);
						JSONArray fArray = new JSONArray();
						if (jArray.length() > 0) {
							fArray.put(Utils.getFormattedString(getActivity(), jArray.getString(0)));

							for (int k = 1; k < jArray.length(); k++) {
								String eText = jArray.getString(k);
								if ("".equals(eText))
									fArray.put(newText);
								else
									fArray.put(eText);
							}
						}
						vals.put(fArray);

					}
					listItem.setKey(mapping.get(jValues.getInt(0)));
					listItem.setVals(vals);
					listItems.add(listItem);
				}
			}

			outputField.setText(Utils.getFormattedString(getActivity(), detailsInfo[1]));
			mAdapter.notifyDataSetChanged();

			Long time = studyPlanMap.get(detailsInfo[0]);

			if (time == null) {
				if (addRemove) {
					// The add time is stored both in memory and in the database, keeping them in
					// step.
					time = System.currentTimeMillis();
					studyPlanMap.put(detailsInfo[0], time);
					DatabaseAccessor.addToStudyPlan(detailsInfo[0], time);
					// Broadcasts KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME with a null message after
					// each add and each remove.
					getTabRootManager()
							.sendBroadcastMessage(
									"KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME",
									null);

					addToStudyPlanButton.setText(removeFromStudyPlan);
				} else {
					addToStudyPlanButton.setText(addToStudyPlan);
				}
			} else {
				if (addRemove) {
					// Removal mirrors the add: memory first, then database, then the same
					// broadcast.
					studyPlanMap.remove(detailsInfo[0]);
					DatabaseAccessor.removeFromStudyPlan(detailsInfo[0]);

					getTabRootManager()
							.sendBroadcastMessage(
									"KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME",
									null);
					addToStudyPlanButton.setText(addToStudyPlan);
				} else {
					addToStudyPlanButton.setText(removeFromStudyPlan);
				}
			}

			addToStudyPlanButton.setEnabled(true);
		}
	}



	/**
	 * Reloads the auto search flag and attaches an empty suggestion list so no stale dropdown
	 * remains; map is left as is.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		try {
			if ("KEY_AUTO_SEARCH_ON_OFF".equals(key)) {
				isAutoSearchEnable = getSharedPreferences().getBoolean(
						"KEY_AUTO_SEARCH_ON_OFF", true);
				words.clear();
				ArrayAdapter<String> adap = new ArrayAdapter<String>(
						getActivity(), android.R.layout.simple_list_item_1,
						words);
				inputField.setAdapter(adap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/*************** Speech to Text **************************/
	private void startSpeechToTextActivity() {
		// Requests one result with the web search language model and a fixed prompt. The request
		// code lets onActivityResult match the reply.
		try {
			Intent speechIntent = new Intent(
					RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
			speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT,
					"Speak what you want to translate");
			speechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
			((DictionaryActivity) getActivity()).startActivityForResult(
					speechIntent, START_SPEECH_TO_TEXT, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Replies with other request codes are ignored.
		if (requestCode == START_SPEECH_TO_TEXT) {
			try {
				switch (resultCode) {
				case Activity.RESULT_OK: {
					// Put the recognized text into the input field and look it up
					ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					// Matches are joined with single spaces, e.g. ["hello", "hallo"] becomes
					// "hello hallo", then initCap is applied before the lookup.
					if (matches.size() > 0) {
						String newText = "";
						for (int i = 0; i < matches.size(); i++) {
							if (i == 0) {
								newText = matches.get(i);
							} else {
								newText = newText.concat(" " + matches.get(i));
							}
						}
						// Suppresses the dropdown for the setText below, as in the other
						// programmatic lookups.
						hideAutoCompletePopUp = true;
						newText = Utils.initCap(newText);
						inputField.setText(newText);

						processTextWithThread(inputField.getText().toString());
					} else {
						Utils.showAlertMessage(getActivity(), null,
								"No result match");
				    }
					break;
				}
				// Each recognizer error code shows its own alert; codes not listed show nothing.
				case RecognizerIntent.RESULT_AUDIO_ERROR:
					Utils.showAlertMessage(getActivity(), null,
							"Please check audio settings");
					break;
				case RecognizerIntent.RESULT_CLIENT_ERROR:
					Utils.showAlertMessage(getActivity(), null, "Client Error");
					break;
				case RecognizerIntent.RESULT_NETWORK_ERROR:
					Utils.showAlertMessage(getActivity(), null,
							"Please check network status");
					break;
				case RecognizerIntent.RESULT_NO_MATCH:
					Utils.showAlertMessage(getActivity(), null,
							"No result match");
					break;
				case RecognizerIntent.RESULT_SERVER_ERROR:
					Utils.showAlertMessage(getActivity(), null,
							"Google Server Error");
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The dialog cannot be cancelled, so the user must answer; yes opens wireless settings and no
	 * only closes it.
	 */
	private void showOfflineAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.go_online_request))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								openWirelessSettings();
							}
						})
				.setNegativeButton(getActivity().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void openWirelessSettings() {
		getActivity().startActivity(
				new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}
}
