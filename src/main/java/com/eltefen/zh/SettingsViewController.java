/*
 * Shows four settings stored in SharedPreferences: two on/off check boxes and two spinners. The
 * constructor gives each control its stored value, or a default when the key is absent. A listener
 * on each control writes every change back at once with commit(). The spinners store a number
 * computed from the chosen position, and the constructor turns the stored number back into a
 * position, so the option arrays and these formulas must stay in step.
 */
package com.eltefen.zh;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.zalnotor.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;

public class SettingsViewController extends AbstractViewController{
	
	/**
	 * Position p stands for (p+1)*10 questions, so the entries must stay in steps of ten starting
	 * at 10.
	 */
	private static final String[] NUMBER_OF_TEST_OPTIONS = {"10","20","30","40","50","60","70","80","90","100"};
	/**
	 * Position p stands for p/2+0.5 seconds, so the entries must stay in half-second steps
	 * starting at 0.5.
	 */
	private static final String[] NUMBER_OF_SEC_AFTER_EACH_MCQ_QUESTION = {
		"0.5 Sec","1.0 Sec","1.5 Sec","2.0 Sec","2.5 Sec",
		"3.0 Sec","3.5 Sec","4.0 Sec","4.5 Sec","5.0 Sec",
	};

	private View v;
	private CheckBox checkBoxAutoSearchOnOff;
	private CheckBox checkBoxIconOnNotificationBarOnOff;
	private Spinner testOptionSpinner;
	private Spinner intervalInMcqAnswer;
	
	public SettingsViewController(AbstractTabRootManager tabRootManager) {
		super(tabRootManager, R.layout.settings);
		try{
			v = getView();
			checkBoxAutoSearchOnOff =
				    v.findViewById(R.id.check_box_auto_suggestion);
			// Auto search counts as on when the key has never been written.
			checkBoxAutoSearchOnOff.setChecked(getSharedPreferences().getBoolean("KEY_AUTO_SEARCH_ON_OFF", true));
			checkBoxAutoSearchOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(
						CompoundButton cButton,boolean isChecked) {
					try{
						getSharedPreferences().edit().putBoolean("KEY_AUTO_SEARCH_ON_OFF", isChecked).commit();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			
			checkBoxIconOnNotificationBarOnOff =
				    v.findViewById(R.id.check_box_show_on_notification_bar);
			checkBoxIconOnNotificationBarOnOff.setChecked(getSharedPreferences().getBoolean("KEY_SHOW_ICON_ON_NOTIFICATION_BAR_ON_OFF", true));
			checkBoxIconOnNotificationBarOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(
						CompoundButton cButton,boolean isChecked) {
					try{
						if(isChecked){
							// The notification is shown or cancelled right away, before the new
							// state is saved, so the icon follows the box even if commit fails.
							Utils.showNotification(getActivity());
						}else{
							Utils.cancelNotification(getActivity());
						}
						getSharedPreferences().edit().putBoolean("KEY_SHOW_ICON_ON_NOTIFICATION_BAR_ON_OFF", isChecked).commit();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			
			testOptionSpinner = v.findViewById(R.id.number_of_question_in_test);
			intervalInMcqAnswer = v.findViewById(R.id.interval_in_sec_in_mcq);
			
			//Test option
			ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, NUMBER_OF_TEST_OPTIONS);
			int numberOfQuestions = getSharedPreferences().getInt("KEY_NUMBER_OF_QUESTIONS_IN_TEST", 20);
			aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			testOptionSpinner.setAdapter(aa);
			// Reverses the stored count into a position with integer division. The default 20
			// gives 20/10-1 = 1, the "20" entry, and 100 gives 9, the last entry.
			testOptionSpinner.setSelection(numberOfQuestions/10-1);
			
			testOptionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			    @Override
			    public void onItemSelected(AdapterView<?> parent, final View view,
			                               int position, long id) {
			    	try{
			    		// Position 4 stores (4+1)*10 = 50.
			    		getSharedPreferences().edit().putInt("KEY_NUMBER_OF_QUESTIONS_IN_TEST", (position+1)*10).commit();
			    	}catch(Exception e){
			    		e.printStackTrace();
			    	}
			    }
			    @Override
			    public void onNothingSelected(AdapterView<?> parent) {
			    }
			});	
			
			//MCQ interval in sec
			ArrayAdapter<String> aa1 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, NUMBER_OF_SEC_AFTER_EACH_MCQ_QUESTION);
			// One second is the default when nothing is stored.
			float intervalAfterAnswering = getSharedPreferences().getFloat("KEY_INTERVAL_AFTER_EACH_ANSWER", 1f);
			aa1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			intervalInMcqAnswer.setAdapter(aa1);
			
			// Reverses the stored seconds into a position. 1.0 gives round(2.0)-1 = 1, the "1.0
			// Sec" entry, and 2.5 gives round(5.0)-1 = 4, the "2.5 Sec" entry.
			intervalInMcqAnswer.setSelection(Math.round(intervalAfterAnswering*2)-1);
			
			intervalInMcqAnswer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			    @Override
			    public void onItemSelected(AdapterView<?> parent, final View view,
			                               int position, long id) {
			    	try{
			    		// Dividing by 2.0 keeps the half step. Position 3 gives 3/2.0+0.5 = 2.0,
			    		// and position 0 gives 0.5.
			    		getSharedPreferences().edit().putFloat("KEY_INTERVAL_AFTER_EACH_ANSWER", (float)(position/2.0+0.5)).commit();
			    	}catch(Exception e){
			    		e.printStackTrace();
			    	}
			    }
			    @Override
			    public void onNothingSelected(AdapterView<?> parent) {
			    }
			});	
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try{
			// The keyboard is hidden each time this tab resumes, not only when it is first built.
			Utils.hideKeyboard(getActivity());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
