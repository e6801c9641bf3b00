/*
 * Lets the user add an English word with a meaning to the local dictionary, or replace the meaning
 * of a word already stored, and then sends the entry to a server when the device is online. The
 * view animator has two pages: child 0 is the entry form and child 1 a confirmation page that
 * compares the stored and the new meaning. save checks the two fields and looks the word up. It
 * then either inserts the word at once or moves to the confirmation page, whose buttons
 * updateWordConfirmation wires. Every handler catches and prints its own exceptions, so no failure
 * escapes a click.
 */
package com.eltefen.zh;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.zalnotor.bd.DatabaseAccessor;
import com.zalnotor.utils.HttpUtils;
import com.zalnotor.utils.StringEscapeUtils;
import com.zalnotor.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;

import java.util.regex.Pattern;

public class AddWordsViewController extends AbstractViewController {
	/**
	 * Matches any character that is not a Latin letter, space or hyphen, and one match rejects the
	 * English word; "ice-cream" passes and "co2" fails.
	 */
	private final Pattern pEng = Pattern.compile("[^A-Za-z \\-]");
	/**
	 * Matches any Latin letter or digit, and is used to reject such meanings.
	 */
	private final Pattern pOther = Pattern.compile("[A-Za-z0-9]");
	
	private View v;
	private ViewAnimator mainViewAnimator;
	private TextView messageView;
	private EditText englishEditText;
	private EditText meaningEditText;
	private TextView englishWordView;
	private TextView currentMeaningView;
	private TextView newMeaningView;
	private Typeface typeface;
	/**
	 * Stays left-aligned if the constructor fails before Utils.getGravity sets it.
	 */
	private int gravity = Gravity.LEFT;

	public AddWordsViewController(AbstractTabRootManager tabRootManager) {
		super(tabRootManager, R.layout.add_words);
		
		try{
			v = getView();
			
			mainViewAnimator = v.findViewById(R.id.main_view_flipper);
			messageView = v.findViewById(R.id.message_view);
			englishEditText = v.findViewById(R.id.english_word_field);
			meaningEditText = v.findViewById(R.id.meaning_field);
			
			englishWordView = v.findViewById(R.id.english_word_view);
			currentMeaningView = v.findViewById(R.id.current_meaning_view);
			newMeaningView = v.findViewById(R.id.new_meaning_view);
			
			String message = String.format(getString(R.string.writing_supported), getString(R.string.language_name));
			messageView.setText(message);
			
			// Start on the entry form; page 1 is shown only by updateWordConfirmation.
			mainViewAnimator.setDisplayedChild(0);
			
			typeface = Utils.getTypeFace(getActivity());
			gravity = Utils.getGravity(getActivity());
			
			// Both meaning views get the same typeface, gravity and pixel size from Utils so the
			// stored and new meanings look alike on the confirmation page.
			currentMeaningView.setTypeface(typeface);
			currentMeaningView.setGravity(gravity);
			currentMeaningView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.getOtherFontSize(getActivity()));
			newMeaningView.setTypeface(typeface);
			newMeaningView.setGravity(gravity);
			newMeaningView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.getOtherFontSize(getActivity()));
			
			v.findViewById(R.id.button_clear).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						englishEditText.setText("");
						meaningEditText.setText("");
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			v.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						finish();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			v.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						save();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Hides the soft keyboard each time this screen comes back to the front.
		try {
			Utils.hideKeyboard(getActivity());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * From the confirmation page, Back returns to the entry form and is reported as handled; only
	 * from the form does it fall through to the base class, which is also used if the animator
	 * call throws.
	 */
	@Override
	public boolean onBackPressed() {
		boolean ret = true;
		try {
			if(mainViewAnimator.getDisplayedChild() >= 1){
				mainViewAnimator.setDisplayedChild(0);
			}else {
				ret = super.onBackPressed();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = super.onBackPressed();
		}
		return ret;
	}
	
	/**
	 * Both fields must be non-empty and the English word must pass pEng. When the package name
	 * ends in ".bn", ".ar" or ".hi", the meaning may also not hold a Latin letter or digit. A new
	 * word is inserted and submitted, while an existing one is not overwritten here but goes to
	 * the confirmation page.
	 */
	private void save(){
		try {
			boolean isEnglishWordSupported = false;

			String packageName = getActivity().getPackageName();

			isEnglishWordSupported = !(packageName.endsWith(".bn") || packageName.endsWith(".ar") || packageName.endsWith(".hi"));

			String englishText = englishEditText.getText().toString();
			String meaning = meaningEditText.getText().toString();

			if(englishText.length()>0 && meaning.length()>0){
				if(pEng.matcher(englishText).find()){
					Utils.showAlertMessage(getActivity(), null, getString(R.string.message_not_a_vaid_format_english_word));
				}else if(isEnglishWordSupported == false && pOther.matcher(meaning).find()){
					Utils.showAlertMessage(getActivity(), null, getString(R.string.message_meaning_can_not_contain_english_letter));
				}else {

					// A null result means the word is not stored yet; otherwise element 0 of the
					// row is the key used for updates and element 2 the current meaning.
					String[] wordInfo = DatabaseAccessor.findWord(englishText);

					if(wordInfo == null){
						DatabaseAccessor.addWord(englishText, meaning);

						// The local insert comes first; the server copy of the word is uppercased
						// while the local one keeps the typed case.
						submitToServer(englishEditText.getText().toString().toUpperCase(), meaning);

						Toast.makeText(getActivity(), getString(R.string.saved), Toast.LENGTH_SHORT).show();
					}else {
						updateWordConfirmation(wordInfo);
					}
				}
			}else {
				Utils.showAlertMessage(getActivity(), null, getString(R.string.message_enter_englis_word_and_meaning));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the confirmation page from the found row and the current fields, then shows it. Both
	 * buttons get new listeners on every call, replacing earlier ones, so confirm always uses this
	 * call's wordInfo.
	 */
	private void updateWordConfirmation(final String[] wordInfo){
		try {
			englishWordView.setText(englishEditText.getText());
			currentMeaningView.setText(Utils.getFormattedString(getActivity(), wordInfo[2]));
			newMeaningView.setText(Utils.getFormattedString(getActivity(), meaningEditText.getText().toString()));
			
			mainViewAnimator.setDisplayedChild(1);
			
			v.findViewById(R.id.button_update_confirm).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						// Word and meaning are read again from the fields at click time rather
						// than passed in from save.
						String meaning = meaningEditText.getText().toString();
						DatabaseAccessor.updateWordMeaning(wordInfo[0], meaning);

						submitToServer(englishEditText.getText().toString().toUpperCase(), meaning);

						Toast.makeText(getActivity(), getString(R.string.saved), Toast.LENGTH_SHORT).show();
						
						// Returns to the form after saving; the fields keep their text.
						mainViewAnimator.setDisplayedChild(0);
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			v.findViewById(R.id.button_update_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						mainViewAnimator.setDisplayedChild(0);
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// submit word to server when the device is online
		private void submitToServer(final String word, final String translation){
			try {
				if (Utils.isDeviceOnline(getActivity())) {
					// The request runs on the AsyncTask background thread; its result is ignored
					// and failures there are only printed.
					new AsyncTask<String, String, String>() {
						@Override
						protected String doInBackground(String... arg0) {
							try {
								String packageName = getActivity().getPackageName();
								// The language segment is what follows the last dot of the package
								// name, for example "zh" from "com.eltefen.zh", kept in lower
								// case. Only the meaning is passed through escapeJava; the word is
								// not.
								HttpUtils.submitWord(packageName.substring(packageName.lastIndexOf('.') + 1), word, StringEscapeUtils.escapeJava(translation));
							} catch (Exception e) {
								e.printStackTrace();
							}
							return null;
						}
					}.execute();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

}
