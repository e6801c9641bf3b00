/*
 * Shows the saved scores in a list with a check box on each row and a select-all check box, and
 * deletes either every score or only the checked ones after a confirmation dialog. The constructor
 * wires the views and starts loadScores. Each database job runs in an AsyncTask that shows child 0
 * of mainViewAnimator while it works. When it finishes, it redraws the adapter, picks the list or
 * the empty-message child of listAndMessageViewAnimator, and shows child 1. scoreData is the one
 * list that the adapter, the check boxes and every task read and write. Ads are shown or hidden
 * again when the purchase-change preference key is written.
 */
package com.eltefen.zh;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.zalnotor.bd.DatabaseAccessor;
import com.zalnotor.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.inapp.util.BillingService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScoreListViewController extends AbstractViewController{

	/**
	 * Turns the epoch-millisecond value in index 1 of each loaded row into minute-precision text
	 * in the device time zone.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private View v;
	private ListView listView;
	/**
	 * Each row has at least six entries. Index 0 is the serial used for deletion, 1 the formatted
	 * time, 2 the name text, 3 the score, 4 the score type text, and 5 the selection flag "1" or
	 * "0".
	 */
	private List<String[]> scoreData = new ArrayList<String[]>();
	private ScoreListAdapter scoreListAdapter;
	private ViewAnimator mainViewAnimator;
	private ViewAnimator listAndMessageViewAnimator;
	private CheckBox checkBoxAll;
	
	public ScoreListViewController(AbstractTabRootManager tabRootManager) {
		super(tabRootManager, R.layout.score_list);
		try{
			v = getView();
			scoreListAdapter = new ScoreListAdapter(getActivity());
			listView = v.findViewById(R.id.list_view);
			
			mainViewAnimator = v.findViewById(R.id.main_view_flipper);		
			listAndMessageViewAnimator = v.findViewById(R.id.list_and_message_view_flipper);		
			
			checkBoxAll = v.findViewById(R.id.check_box_all);
			
			v.findViewById(R.id.button_delete_all).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					deleteAllScores();
				}
				
			});
			
			v.findViewById(R.id.button_delete_selected).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					deleteSelectedScores();
				}
				
			});
			
			// Checking select-all sets the flag of every loaded row, and unchecking it clears
			// every flag, including flags the user set one row at a time; the redraw then updates
			// the visible row check boxes.
			checkBoxAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					try{
						if(isChecked){
							int len = scoreData.size();
							for(int i = 0; i < len; i++){
								scoreData.get(i)[5] = "1";
							}
						}else{
							int len = scoreData.size();
							for(int i = 0; i < len; i++){
								scoreData.get(i)[5] = "0";
							}
						}
						scoreListAdapter.notifyDataSetChanged();
					}catch(Exception e){
						e.printStackTrace();
					}
					
				}
			    
			});
			
			// The adapter is attached before loadScores so that the notify in onPostExecute
			// reaches a list that is already bound.
			listView.setAdapter(scoreListAdapter);

			loadScores();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try{
			Utils.hideKeyboard(getActivity());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void loadScores(){
		// None of the generic parameters or the result is used; execute() is called with no
		// arguments and only the side effects on scoreData matter.
		new AsyncTask<String, String, String>(){

			@Override
			protected void onPreExecute() {
				try{
					// Child 0 stays visible until onPostExecute switches to child 1.
					mainViewAnimator.setDisplayedChild(0);
				}catch(Exception e){
					e.printStackTrace();
				}
			}

			@Override
			protected String doInBackground(String... params) {
				try {
					// Clearing first keeps a second load from appending duplicate rows.
					scoreData.clear();
					
					List<String[]> scores = DatabaseAccessor.getScores();
					for (int i = 0; i < scores.size(); i++) {
						// Index 4 is rewritten in place from a numeric type id to its description.
						// If parseInt throws, the catch below ends the loop, and only the rows
						// added before the failure stay in scoreData.
						scores.get(i)[4] = Utils.convertScoreTypeIdToDesc(getActivity(),
								Integer.parseInt(scores.get(i)[4]));
						scores.get(i)[1] = DATE_FORMAT.format(new Date(Long.parseLong(scores.get(i)[1])));
						scoreData.add(scores.get(i));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				try{
					scoreListAdapter.notifyDataSetChanged();
					// Rows present selects child 1, the list; an empty result selects child 0, the
					// message view.
					if(scoreData.size() > 0){
						listAndMessageViewAnimator.setDisplayedChild(1);
					}else{
						listAndMessageViewAnimator.setDisplayedChild(0);						
					}
					mainViewAnimator.setDisplayedChild(1);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.execute();
	}
	
	/**
	 * setCancelable(false) stops the back key from dismissing the dialog, so only Yes starts the
	 * deletion and No just closes it.
	 */
	private void deleteAllScores(){
		try{
			// confirm first

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(
					getString(R.string.message_delete_all_scores_confirm))
					.setCancelable(false)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									deleteAllScoresConfirmed();
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void deleteAllScoresConfirmed(){
		new AsyncTask<String, String, String>() {
			@Override
			protected void onPreExecute() {
				try{
					mainViewAnimator.setDisplayedChild(0);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			@Override
			protected String doInBackground(String... params) {
				try{
					// The in-memory rows are cleared before the database call, so the list shows
					// as empty even if deleteScores throws.
					scoreData.clear();
					DatabaseAccessor.deleteScores();
				}catch(Exception e){
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String unused) {
				try{
					scoreListAdapter.notifyDataSetChanged();
					// Child 0, the empty message, is chosen without checking the size, because
					// every row was just removed.
					listAndMessageViewAnimator.setDisplayedChild(0);
					mainViewAnimator.setDisplayedChild(1);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.execute();
	}
	
	private void deleteSelectedScores() {
		try{
			// confirm first

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(
					getString(R.string.message_delete_selected_scores_confirm))
					.setCancelable(false)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									deleteSelectedScoresConfirmed();
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void deleteSelectedScoresConfirmed(){
		new AsyncTask<String,String,String>(){
			@Override
			protected void onPreExecute() {
				try{
					mainViewAnimator.setDisplayedChild(0);									
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			@Override
			protected String doInBackground(String... params) {
				try{
					String serial;
					List<String> selectedIds = new ArrayList<String>();
					// Walking backwards lets remove(i) shift only the rows already visited. For
					// example, with four rows and flags set on rows 1 and 2, i=3 is skipped, row 2
					// is removed, then row 1 is removed, and the old row 3 is never revisited.
					for(int i = scoreData.size() - 1; i >= 0; i--){
						if("1".equals(scoreData.get(i)[5])){
							serial = scoreData.get(i)[0];
							selectedIds.add(serial);
							scoreData.remove(i);
						}
					}
					// With nothing checked, the database is not touched, but the loading view
					// still flashes and the list is redrawn.
					if(selectedIds.size() > 0){
						DatabaseAccessor.deleteScores(selectedIds);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				try{
					scoreListAdapter.notifyDataSetChanged();
					if(scoreData.size() > 0){
						listAndMessageViewAnimator.setDisplayedChild(1);									
					}else{
						listAndMessageViewAnimator.setDisplayedChild(0);									
					}
					mainViewAnimator.setDisplayedChild(1);									
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
		}.execute();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Writes to any other preference key leave the ads as they are.
		if("IN_APP_PURCHASED_ITEM_CHANGED_TIME".equals(key)){
			handleAds();
		}
	}
	
	private void handleAds() {
		try{			
			// Ads are hidden only when the "removeads" item is recorded as purchased; otherwise
			// they are shown.
			if(BillingService.isPurchased(getSharedPreferences(), "removeads")){
				Utils.hideAd(v);
			}else{
				Utils.showAd(getActivity(), v);									
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public class ScoreListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ScoreListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The count reads scoreData directly, so it changes as soon as a task clears or
			// removes rows; the list updates on the next notifyDataSetChanged.
			return scoreData.size();
		}

		@Override
		public Object getItem(int position) {
			Object ret = null;
			// A position at or past the end returns null instead of throwing.
			if (scoreData != null && scoreData.size() > position) {
				ret = scoreData.get(position);
			}
			return ret;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			try {
				// A fresh row is inflated, and its text sizes are set once. A recycled row gets
				// its holder back from the tag, keeping the sizes already set.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.score_list_content, null);
					
					holder = new ViewHolder();	
					holder.scoreTextView = convertView.findViewById(R.id.score_view);
					holder.nameTextView = convertView.findViewById(R.id.score_type);
					holder.checkbox = convertView.findViewById(R.id.check_box);
					
					holder.scoreTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.getEnglishFontSize(getActivity()));
					holder.nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.getEnglishFontSize(getActivity()));
					
					holder.timeTextView = convertView.findViewById(R.id.time_view);
					// The time text is drawn at 70% of the size used for the score and name.
					holder.timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.7f*Utils.getEnglishFontSize(getActivity()));
					
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				final String[] score = scoreData.get(position);
				// The score and its type are joined with " %", so score[3]="85" and
				// score[4]="Quiz" display as "85 %Quiz".
				holder.scoreTextView.setText(score[3]+" %" + score[4]);
				holder.nameTextView.setText(score[2]);
				holder.timeTextView.setText(score[1]);
								
				// The old listener is detached first; otherwise setChecked on a recycled view
				// would fire the listener of the row it showed before and overwrite that row's
				// flag.
				holder.checkbox.setOnCheckedChangeListener(null);
				
				holder.checkbox.setChecked("1".equals(score[5]));
				
				// The listener captures this row's array, so a toggle writes straight into
				// scoreData and the delete-selected task sees it without a redraw.
				holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked){
							score[5] = "1";
						}else{
							score[5] = "0";
						}
					}
				    
				});
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

		class ViewHolder {
			CheckBox checkbox;
			TextView scoreTextView;
			TextView nameTextView;
			TextView timeTextView;
		}
	}
}
