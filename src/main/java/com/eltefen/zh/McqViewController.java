/*
 * Runs a four-option multiple-choice quiz and then offers to save the percentage score under a
 * user name. The constructor wires the views and reads the direction and study-plan flags, from
 * which it picks testType. It then calls loadMcqData, which fetches the question ids and the first
 * question on a background thread. Each answer goes from onCheckedChanged to optionPressed, which
 * colors the options, counts the result and loads the next question during the pause; showData
 * then shows that question, or showScoreSavingOption runs after the last one. The isEnabled flag,
 * currentIndex and the two counters are shared by these steps; mainViewAnimator child 0 shows
 * while loading or saving, 1 the quiz and 2 the score page.
 */
package com.eltefen.zh;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.zalnotor.bd.DatabaseAccessor;
import com.zalnotor.bd.McqData;
import com.zalnotor.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;

import java.util.ArrayList;
import java.util.List;

public class McqViewController extends AbstractViewController implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	public static final String KEY_IS_EN_TO_OTHER = "KEY_IS_EN_TO_OTHER";
	public static final String KEY_IS_FROM_STUDY_PLAN_ONLY = "KEY_IS_FROM_STUDY_PLAN_ONLY";

	/**
	 * Gates answer input: false from construction until showData finishes and from a chosen answer
	 * until the next question is shown, so checks in those windows are ignored.
	 */
	private boolean isEnabled = true;
	private int successCount = 0;
	private int errorCount = 0;
	/**
	 * Position 0 to 3 of the correct answer, both in answers and among mcq1 to mcq4; showData
	 * picks it at random.
	 */
	private int correctIndex = 0;
	private View v;
	/**
	 * Index into mcqIds of the question held in mcqData; reaching mcqIds.size() ends the quiz.
	 */
	private int currentIndex;
	/**
	 * Each entry is passed to DatabaseAccessor.getMcqData to load one question.
	 */
	private List<String[]> mcqIds;
	private McqData mcqData;
	/**
	 * The four option texts in display order, rebuilt for each question.
	 */
	private List<String> answers = new ArrayList<String>();
	private TextView scoreSavingOptionView;
	private TextView scoreView;
	private TextView topTextView;
	private Button buttonPronounce;
	private CheckBox mcq1;
	private CheckBox mcq2;
	private CheckBox mcq3;
	private CheckBox mcq4;
	private int defaultColor;
	private int correctColor;
	private int errorColor;
	private ViewAnimator mainViewAnimator;
	private boolean isEnToOther;
	private boolean isStudyPlanOnly;
	private EditText usernameField;
	/**
	 * Two zero-padded counts three spaces apart: 7 and 3 give "07   03". showScore colors
	 * characters 0 to 2 and 5 to 7, which match the digits while each count stays below 100.
	 */
	private static final String SCORE_FORMAT = "%02d   %02d";
	private Typeface typeface;
	private int gravity;
	/**
	 * Milliseconds the answer colors stay visible before the next question appears.
	 */
	private int pauseTime;
	/**
	 * Stored with the saved score: 0 or 2 when isEnToOther is true (without or with the study-plan
	 * restriction), 1 or 3 otherwise.
	 */
	private int testType;

	public McqViewController(AbstractTabRootManager tabRootManager, Bundle args) {
		super(tabRootManager, R.layout.mcq_mode);
		try {
			v = getView();
			// The portrait lock and the hidden tab widget are both undone in onDestroy.
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			((DictionaryActivity) getActivity()).hideTabWidget();
			defaultColor = getActivity().getResources().getColor(R.color.ava_color_06);
			correctColor = getActivity().getResources().getColor(R.color.ava_color_09);
			errorColor = getActivity().getResources().getColor(R.color.ava_color_14);

			mainViewAnimator = v.findViewById(R.id.main_view_flipper);
			// load intent data
			isEnToOther = args.getBoolean(KEY_IS_EN_TO_OTHER, true);
			isStudyPlanOnly = args.getBoolean(KEY_IS_FROM_STUDY_PLAN_ONLY, true);
			currentIndex = 0;
			// The preference is in seconds as a float: 1.5 becomes 1500 ms, and the default of 1
			// gives 1000 ms.
			pauseTime = (int) (getSharedPreferences().getFloat("KEY_INTERVAL_AFTER_EACH_ANSWER", 1f) * 1000);

			usernameField = v.findViewById(R.id.username_field);
			scoreSavingOptionView = v.findViewById(R.id.score_showing_view);
			scoreView = v.findViewById(R.id.score_view);
			topTextView = v.findViewById(R.id.top_text_view);
			buttonPronounce = v.findViewById(R.id.button_pronunce);

			if (isEnToOther) {
				buttonPronounce.setVisibility(View.VISIBLE);
				buttonPronounce.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((DictionaryActivity) getActivity()).speak(topTextView.getText().toString());
					}
				});
			} else {
				buttonPronounce.setVisibility(View.GONE);
			}

			mcq1 = v.findViewById(R.id.option_one);
			mcq2 = v.findViewById(R.id.option_two);
			mcq3 = v.findViewById(R.id.option_three);
			mcq4 = v.findViewById(R.id.option_four);

			// set checked change listener
			mcq1.setOnCheckedChangeListener(this);
			mcq2.setOnCheckedChangeListener(this);
			mcq3.setOnCheckedChangeListener(this);
			mcq4.setOnCheckedChangeListener(this);

			typeface = Utils.getTypeFace(getActivity());
			gravity = Utils.getGravity(getActivity());

			// showData formats the options with Utils.getFormattedString in this mode and the
			// question otherwise, so the typeface and gravity go on the same views.
			if (isEnToOther) {
				mcq1.setTypeface(typeface);
				mcq2.setTypeface(typeface);
				mcq3.setTypeface(typeface);
				mcq4.setTypeface(typeface);

				mcq1.setGravity(Gravity.CENTER_VERTICAL | gravity);
				mcq2.setGravity(Gravity.CENTER_VERTICAL | gravity);
				mcq3.setGravity(Gravity.CENTER_VERTICAL | gravity);
				mcq4.setGravity(Gravity.CENTER_VERTICAL | gravity);

				// Package names ending in ".bn" get extra line spacing of 40% of the text size: a
				// 40 px text size adds 16 px.
				if (getActivity().getPackageName().endsWith(".bn")) {
					float lineSpacing = mcq1.getPaint().getTextSize() * 0.4f;
					mcq1.setLineSpacing(lineSpacing, 1);
					mcq2.setLineSpacing(lineSpacing, 1);
					mcq3.setLineSpacing(lineSpacing, 1);
					mcq4.setLineSpacing(lineSpacing, 1);
				}

				if (isStudyPlanOnly) {
					testType = 2;
				} else {
					testType = 0;
				}

			} else {
				topTextView.setTypeface(typeface);
				topTextView.setGravity(Gravity.CENTER_VERTICAL | gravity);

				if (getActivity().getPackageName().endsWith(".bn")) {
					float lineSpacing = topTextView.getPaint().getTextSize() * 0.4f;
					topTextView.setLineSpacing(lineSpacing, 1);
				}

				if (isStudyPlanOnly) {
					testType = 3;
				} else {
					testType = 1;
				}
			}

			// Blocks answers until showData has displayed the first question.
			isEnabled = false;

			// set click listener
			v.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// An empty name shows a warning and leaves the score page open.
					if (usernameField.getText().toString().length() > 0) {
						Utils.hideKeyboard(getActivity());
						saveScore();
					} else {
						// show warning message
						Utils.showAlertMessage(getActivity(), null, getString(R.string.message_please_enter_your_name));
					}
				}
			});

			v.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Utils.hideKeyboard(getActivity());
					finish();
				}
			});

			// Loading starts last, after every view and listener its callbacks use has been set
			// up.
			loadMcqData();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			Utils.hideKeyboard(getActivity());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows child 0, then off the UI thread requests the configured number of question ids
	 * (default 20) and loads the first question. On success it shows child 1, the score line and
	 * the question. Any exception, such as reading index 0 of an empty id list, is kept in e and
	 * leads to showNoSufficientData instead.
	 */
	private void loadMcqData() {
		// first of all get mcq data
		new AsyncTask<String, String, String>() {
			// Exception caught in doInBackground and read by onPostExecute; null means loading
			// succeeded.
			private Exception e;

			@Override
			protected void onPreExecute() {
				try {
					mainViewAnimator.setDisplayedChild(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected String doInBackground(String... params) {
				try {
					currentIndex = 0;

					int numberOfQuestions = getSharedPreferences().getInt("KEY_NUMBER_OF_QUESTIONS_IN_TEST", 20);

					mcqIds = DatabaseAccessor.getMcqData(isStudyPlanOnly, numberOfQuestions);
					mcqData = DatabaseAccessor.getMcqData(mcqIds.get(currentIndex), isEnToOther, isStudyPlanOnly);
				} catch (Exception e) {
					this.e = e;
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					if (e == null) {
						mainViewAnimator.setDisplayedChild(1);
						showScore();
						showData();
					} else {
						showNoSufficientData();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.execute();
	}

	private void showData() {
		try {
			// Math.random() returns values in [0, 1), so multiplying by 4 and truncating gives 0
			// to 3.
			correctIndex = (int) (Math.random() * 4);
			answers.clear();
			// clear previously selected stated
			mcq1.setChecked(false);
			mcq2.setChecked(false);
			mcq3.setChecked(false);
			mcq4.setChecked(false);
			mcq1.setEnabled(true);
			mcq2.setEnabled(true);
			mcq3.setEnabled(true);
			mcq4.setEnabled(true);

			mcq1.setTextColor(defaultColor);
			mcq2.setTextColor(defaultColor);
			mcq3.setTextColor(defaultColor);
			mcq4.setTextColor(defaultColor);

			answers.add(mcqData.getWrongAnswer1());
			answers.add(mcqData.getWrongAnswer2());
			answers.add(mcqData.getWrongAnswer3());
			// Inserting at correctIndex shifts the later wrong answers right: with correctIndex 1
			// the order is wrong1, answer, wrong2, wrong3.
			answers.add(correctIndex, mcqData.getAnswer());

			if (isEnToOther) {

				topTextView.setText(mcqData.getQuestion());
				mcq1.setText(Utils.getFormattedString(getActivity(), answers.get(0)));
				mcq2.setText(Utils.getFormattedString(getActivity(), answers.get(1)));
				mcq3.setText(Utils.getFormattedString(getActivity(), answers.get(2)));
				mcq4.setText(Utils.getFormattedString(getActivity(), answers.get(3)));

			} else {
				topTextView.setText(Utils.getFormattedString(getActivity(), mcqData.getQuestion()));

				mcq1.setText(answers.get(0));
				mcq2.setText(answers.get(1));
				mcq3.setText(answers.get(2));
				mcq4.setText(answers.get(3));
			}
			// Input is re-enabled only after the new question is fully in place.
			isEnabled = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * onPreExecute blocks input, colors the correct option with correctColor and a wrong pick with
	 * errorColor, bumps a counter and refreshes the score. doInBackground advances currentIndex
	 * and fetches the next question if one is left. It then sleeps only for what remains of
	 * pauseTime, so a slow query is not added on top: a 300 ms fetch with a 1000 ms pause sleeps
	 * 700 ms. onPostExecute shows the next question or, after the last, the score page.
	 */
	private void optionPressed(final int checkedIndex) {
		try {
			new AsyncTask<String, String, String>() {

				@Override
				protected void onPreExecute() {
					try {
						isEnabled = false;

						switch (correctIndex) {
						case 0:
							mcq1.setTextColor(correctColor);
							break;
						case 1:
							mcq2.setTextColor(correctColor);
							break;
						case 2:
							mcq3.setTextColor(correctColor);
							break;
						case 3:
							mcq4.setTextColor(correctColor);
							break;
						}

						if (correctIndex == checkedIndex) {
							successCount++;
						} else {
							errorCount++;

							switch (checkedIndex) {
							case 0:
								mcq1.setTextColor(errorColor);
								break;
							case 1:
								mcq2.setTextColor(errorColor);
								break;
							case 2:
								mcq3.setTextColor(errorColor);
								break;
							case 3:
								mcq4.setTextColor(errorColor);
								break;
							}
						}

						showScore();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				protected String doInBackground(String... params) {
					try {
						long sleepingStartingPoint = System.currentTimeMillis();
						currentIndex++;
						if (currentIndex < mcqIds.size()) {
							mcqData = DatabaseAccessor.getMcqData(mcqIds.get(currentIndex), isEnToOther, isStudyPlanOnly);
						}
						// wait for whatever is left of the pause time
						sleepingStartingPoint = sleepingStartingPoint + pauseTime - System.currentTimeMillis();
						if (sleepingStartingPoint > 0) {
							Thread.sleep(sleepingStartingPoint);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					try {
						// currentIndex was already advanced in doInBackground, so equality with
						// the size means the last question was answered.
						if (currentIndex < mcqIds.size()) {
							showData();
						} else {
							showScoreSavingOption();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showScore() {
		try {
			String score = String.format(SCORE_FORMAT, successCount, errorCount);
			Spannable sb = new SpannableString(score);

			// The two spans cover the success digits at 0 to 2 and the error digits at 5 to 7 of
			// the formatted string.
			sb.setSpan(new TextAppearanceSpan(getActivity(), R.style.text_view_span_green), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(new TextAppearanceSpan(getActivity(), R.style.text_view_span_red), 5, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			scoreView.setText(sb);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showScoreSavingOption() {
		try {
			// set username
			String username = getSharedPreferences().getString("KEY_USERNAME", "");
			usernameField.setText(username);

			// Integer division truncates: 13 right out of 20 gives 65, and 2 out of 3 gives 66.
			String scoreText = String.format(getString(R.string.message_your_score), Integer.toString(successCount * 100 / (successCount + errorCount)));
			scoreSavingOptionView.setText(scoreText);
			mainViewAnimator.setDisplayedChild(2);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Non-cancelable dialog shown when loading questions failed; its OK button closes the
	 * controller.
	 */
	public void showNoSufficientData() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.message_please_add_more_words_in_studyplan).setCancelable(false).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shows child 0, then off the UI thread stores the name, the truncated percentage, testType
	 * and the current time through DatabaseAccessor. Afterwards it keeps the name in KEY_USERNAME
	 * so the next score page pre-fills it, closes the controller and shows a saved message.
	 */
	private void saveScore() {
		new AsyncTask<String, String, String>() {
			private String userName;

			@Override
			protected void onPreExecute() {
				try {
					mainViewAnimator.setDisplayedChild(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected String doInBackground(String... params) {
				try {
					userName = usernameField.getText().toString();
					DatabaseAccessor.saveScore(userName, successCount * 100 / (successCount + errorCount), testType, System.currentTimeMillis());
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					getSharedPreferences().edit().putString("KEY_USERNAME", userName).commit();
					finish();
					Utils.showAlertMessage(getActivity(), null, getString(R.string.saved));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.execute();
	}

	@Override
	public void onDestroy() {
		try {
			DictionaryActivity da = ((DictionaryActivity) getActivity());
			if (da != null) {
				da.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				da.showTabWidget();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		try {
			if (isEnabled && isChecked) {
				mcq1.setEnabled(false);
				mcq2.setEnabled(false);
				mcq3.setEnabled(false);
				mcq4.setEnabled(false);
				switch (compoundButton.getId()) {
				case R.id.option_one:
					optionPressed(0);
					break;
				case R.id.option_two:
					optionPressed(1);
					break;
				case R.id.option_three:
					optionPressed(2);
					break;
				case R.id.option_four:
					optionPressed(3);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		if (isEnabled) {
			switch (v.getId()) {
			case R.id.option_one:
				optionPressed(0);
				break;
			case R.id.option_two:
				optionPressed(1);
				break;
			case R.id.option_three:
				optionPressed(2);
				break;
			case R.id.option_four:
				optionPressed(3);
				break;
			}
		}

	}
}
