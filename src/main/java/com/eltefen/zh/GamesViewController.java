/*
 * Builds the quiz menu, where four buttons start a multiple-choice quiz and a fifth opens the
 * score list. Button labels are formatted with a two-letter language code taken from the package
 * name. Each quiz button calls startMcq with a direction flag and a scope flag. startMcq packs
 * them into a Bundle and pushes a new McqViewController on this tab's stack.
 */
package com.eltefen.zh;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zalnotor.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.inapp.util.DevConstant;

public class GamesViewController extends AbstractViewController {
	
	private View v;
	
	private boolean hasPurchaseOption;
	
	private Button buttonMcqEnToOtherAllWords;
	private Button buttonMcqOtherToEnAllWords;
	private Button buttonMcqEnToOtherStudyPlanWords;
	private Button buttonMcqOtherToEnStudyPlanWords;
	private Button buttonScores;
	
	/**
	 * Uppercase code set by the constructor and used only in the button labels.
	 */
	private String languageCode;

	/**
	 * All lookups and wiring sit in one try, so a failure part way through prints the trace and
	 * leaves later buttons without labels or listeners.
	 */
	public GamesViewController(AbstractTabRootManager tabRootManager) {
		super(tabRootManager, R.layout.layout_tab_3_screen_1);
		try{
			v = getView();
			
			hasPurchaseOption = (DevConstant.getBase64EncodedPublicKey(getActivity()) != null);
			
			
			buttonMcqEnToOtherAllWords = v.findViewById(R.id.button_mcq_en_to_other);
			buttonMcqOtherToEnAllWords = v.findViewById(R.id.button_mcq_other_to_en);
			buttonMcqEnToOtherStudyPlanWords = v.findViewById(R.id.button_mcq_en_to_other_only_studyplan);
			buttonMcqOtherToEnStudyPlanWords = v.findViewById(R.id.button_mcq_other_to_en_only_studyplan);
			
			buttonScores = v.findViewById(R.id.button_score);
			
			String packageName = getActivity().getPackageName();
			// Takes the last two characters of the package name, so "com.eltefen.zh" gives
			// "ZH". This needs a name of at least two characters.
			languageCode = packageName.substring(packageName.length() - 2, packageName.length()).toUpperCase(); 

			// Each label resource is a format pattern given the language code as its only
			// argument.
			buttonMcqEnToOtherAllWords.setText(String.format(getString(R.string.mcq_en_other), languageCode));
			buttonMcqOtherToEnAllWords.setText(String.format(getString(R.string.mcq_other_en), languageCode));
			buttonMcqEnToOtherStudyPlanWords.setText(String.format(getString(R.string.mcq_en_other_studyplan), languageCode));
			buttonMcqOtherToEnStudyPlanWords.setText(String.format(getString(R.string.mcq_other_en_studyplan), languageCode));
			
			// The flags map as: (true,false) English to the other language over all words,
			// (false,false) the reverse, and the same pair with true for study-plan words only.
			buttonMcqEnToOtherAllWords.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startMcq(true, false);
				}
			});
			
			buttonMcqOtherToEnAllWords.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startMcq(false, false);
				}
			});
			
			buttonMcqEnToOtherStudyPlanWords.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startMcq(true, true);
				}
			});
			
			buttonMcqOtherToEnStudyPlanWords.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startMcq(false, true);
				}
			});
			
			buttonScores.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the score list on this tab's stack, like the quizzes.
					pushViewController(new ScoreListViewController(getTabRootManager()));
				}
			});

		}catch(Exception e){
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
	 * The direction flag goes under "KEY_IS_EN_TO_OTHER" and the scope flag under
	 * "KEY_IS_FROM_STUDY_PLAN_ONLY". McqViewController receives them only through this Bundle, so
	 * both sides must agree on these keys.
	 */
	private void startMcq(boolean isEnToOther, boolean isFromStudyPlanOnly){
		try {
			Bundle args = new Bundle();
			args.putBoolean("KEY_IS_EN_TO_OTHER", isEnToOther);
			args.putBoolean("KEY_IS_FROM_STUDY_PLAN_ONLY", isFromStudyPlanOnly);
			pushViewController(new McqViewController(getTabRootManager(), args));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void removeAds(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.message_upgrade_premium_on_premium_feature_tapped))
		       .setCancelable(false)
		       .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		        	   ((DictionaryActivity)getActivity()).requestPurchase("removeads");
		           }
		       })
		       .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}

}
