/*
 * Shows the study-plan words as a tickable list inside a tab and lets the user delete every word
 * or only the ticked ones. The constructor looks up the views, wires the buttons and the master
 * checkbox, and starts a background load that fills studyPlanData, which the inner adapter
 * renders. Each load or delete shows the main animator's child 0 while it runs, then child 1, and
 * picks the list or the empty message by whether any rows remain. Deletions also remove keys from
 * the map obtained from the activity, and a broadcast with the update-time key triggers a reload.
 */
package com.eltefen.zh;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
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
import java.util.Map;

public class StudyPlanViewController extends AbstractViewController {

	/**
	 * Map taken from the activity; deletions remove the row id string held in slot 0 of each row,
	 * or clear it entirely.
	 */
	private Map<String, Long> studyPlanMap;
	/**
	 * Turns the stored millisecond timestamps into year-month-day hour:minute text for slot 4 of
	 * each row.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private StudyPlanListAdapter studyPlanListAdapter;
	private Typeface typeface;
	/**
	 * Left until the constructor replaces it with the value from Utils; applied to the translation
	 * text of each new row view.
	 */
	private int gravity = Gravity.LEFT;
	/**
	 * Each row holds six strings: 0 id, 1 word, 2 formatted translation, 3 raw translation, 4
	 * formatted date, 5 tick state "1" or "0". The background tasks and the adapter read and
	 * change this same list.
	 */
	private final List<String[]> studyPlanData = new ArrayList<String[]>();
	private ListView listView;
	/**
	 * Child 0 is shown while a task runs and child 1 once it finishes.
	 */
	private ViewAnimator mainViewAnimator;
	/**
	 * Child 0 is the empty-list message and child 1 is the list.
	 */
	private ViewAnimator listAndMessageViewAnimator;
	private CheckBox checkBoxAll;
	/**
	 * Root view; also passed to the ad helpers in handleAds.
	 */
	private View v;

	public StudyPlanViewController(AbstractTabRootManager tabRootManager) {
		super(tabRootManager, R.layout.layout_tab_2_screen_1);
		try {
			this.studyPlanMap = ((DictionaryActivity) getActivity()).getCurrentStudyPlan();
			this.studyPlanListAdapter = new StudyPlanListAdapter(getActivity());
			v = getView();
			listView = v.findViewById(R.id.list_view);

			mainViewAnimator = v.findViewById(R.id.main_view_flipper);
			listAndMessageViewAnimator = v.findViewById(R.id.list_and_message_view_flipper);

			checkBoxAll = v.findViewById(R.id.check_box_all);
			
			v.findViewById(R.id.button_delete_all).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteAllWordsFromStudyPlan();
				}
			});
			v.findViewById(R.id.button_delete_selected).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteSelectedWordsFromStudyPlan();
				}
			});
			// Writes the tick slot of every row, then notifies the adapter so the visible
			// checkboxes rebind to the new state.
			checkBoxAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean checked) {
					try {
						if (checked) {
							for (int i = 0, len = StudyPlanViewController.this.studyPlanData.size(); i < len; i++) {
								StudyPlanViewController.this.studyPlanData.get(i)[5] = "1";
							}
						} else {
							for (int i = 0, len = StudyPlanViewController.this.studyPlanData.size(); i < len; i++) {
								StudyPlanViewController.this.studyPlanData.get(i)[5] = "0";
							}
						}
						StudyPlanViewController.this.studyPlanListAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			typeface = Utils.getTypeFace(getActivity());
			gravity = Utils.getGravity(getActivity());

			// The adapter is attached before the load starts, so the notify in onPostExecute
			// redraws this list.
			listView.setAdapter(studyPlanListAdapter);
			loadStudyPlanAndDisplay();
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
	 * Reads the rows off the UI thread; the view switching happens in onPreExecute and
	 * onPostExecute, which run on the UI thread.
	 */
	private void loadStudyPlanAndDisplay() {
		new AsyncTask<String, String, String>() {
			@Override
			protected void onPreExecute() {
				try {
					mainViewAnimator.setDisplayedChild(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected String doInBackground(String... arg) {
				loadStudyPlanFromDatabase();
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					studyPlanListAdapter.notifyDataSetChanged();
					if (studyPlanData.size() > 0) {
						listAndMessageViewAnimator.setDisplayedChild(1);
					} else {
						listAndMessageViewAnimator.setDisplayedChild(0);
					}
					mainViewAnimator.setDisplayedChild(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}

	@Override
	public void broadcastMessageReceived(String key, String message) {
		// Any other key is ignored.
		if ("KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME".equals(key)) {
			loadStudyPlanAndDisplay();
		}
	}

	/**
	 * Each database row gives id, word, translation and a millisecond timestamp as text, in that
	 * order. A timestamp that fails to parse throws to the outer catch, so that row and all later
	 * rows are left out.
	 */
	private void loadStudyPlanFromDatabase() {
		try {

			List<String[]> sPlans = DatabaseAccessor.getStudyPlanWithWord();
			// Cleared first so that a reload replaces the rows instead of appending to them.
			studyPlanData.clear();
			for (int i = 0; i < sPlans.size(); i++) {
				String[] sPlan = sPlans.get(i);
				String[] row = new String[6];// index,eng,formattedTranslation,translation,formattedDate,checked
				row[0] = sPlan[0];// index
				row[1] = sPlan[1];// eng
				row[3] = sPlan[2];// translation
				row[4] = DATE_FORMAT.format(new Date(Long.parseLong(sPlan[3])));// formatted
				// date

				row[5] = "0";// check box
				// Built from the raw translation, so slot 3 must already be filled.
				row[2] = Utils.getFormattedString(getActivity(), row[3]);
				studyPlanData.add(row);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	
	private void deleteAllWordsFromStudyPlan() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Not cancelable, so only the yes or no button closes it; no does nothing.
			builder.setMessage(getString(R.string.message_delete_all_words_confirm)).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					deleteAllWordsFromStudyPlanConfirmed();
				}
			}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void deleteAllWordsFromStudyPlanConfirmed() {
		new AsyncTask<String, String, String>() {
			@Override
			protected void onPreExecute() {
				try {
					mainViewAnimator.setDisplayedChild(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected String doInBackground(String... arg) {
				try {
					// Empties the list, the map and the stored plan, in that order.
					studyPlanData.clear();
					studyPlanMap.clear();
					DatabaseAccessor.removeFromStudyPlan();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					studyPlanListAdapter.notifyDataSetChanged();
					// The plan is now empty, so the message is shown without checking the size.
					listAndMessageViewAnimator.setDisplayedChild(0);
					mainViewAnimator.setDisplayedChild(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}
	
	
	private void deleteSelectedWordsFromStudyPlan() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.message_delete_selected_words_confirm)).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					deleteSelectedWordsFromStudyPlanConfirmed();
				}
			}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void deleteSelectedWordsFromStudyPlanConfirmed() {
		new AsyncTask<String, String, String>() {
			@Override
			protected void onPreExecute() {
				try {
					mainViewAnimator.setDisplayedChild(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected String doInBackground(String... arg) {
				try {
					List<String> selectedIds = new ArrayList<String>();
					// Walks from the end so that removing index i leaves the indexes still to
					// visit unchanged. With ticked rows at 1 and 2 of three, it removes 2 and then
					// 1, leaving row 0; a forward walk would skip the row shifted into the removed
					// slot.
					for (int i=StudyPlanViewController.this.studyPlanData.size()-1; i>=0; i--) {
						if ("1".equals(StudyPlanViewController.this.studyPlanData.get(i)[5])) {
							String serial = StudyPlanViewController.this.studyPlanData.get(i)[0];
							selectedIds.add(serial);
							
							StudyPlanViewController.this.studyPlanMap.remove(serial);
							StudyPlanViewController.this.studyPlanData.remove(i);
						}
					}
					// The database is touched only when at least one row was ticked.
					if (selectedIds.size() > 0) {
						DatabaseAccessor.removeFromStudyPlan(selectedIds);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					studyPlanListAdapter.notifyDataSetChanged();
					if (studyPlanData.size() > 0) {
						listAndMessageViewAnimator.setDisplayedChild(1);
					} else {
						listAndMessageViewAnimator.setDisplayedChild(0);
					}
					mainViewAnimator.setDisplayedChild(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}
	

	/**
	 * Renders the outer studyPlanData rows; the row count is read live from that list.
	 */
	public class StudyPlanListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public StudyPlanListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return studyPlanData.size();
		}

		public Object getItem(int position) {
			String[] ret = null;
			// A position past the end yields null instead of throwing.
			if (studyPlanData != null && studyPlanData.size() > position) {
				ret = studyPlanData.get(position);
			}
			return ret;
		}

		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder holder;

				// Inflation and styling happen only for a new view; a recycled view keeps its
				// styling and gets its holder back from the tag.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.study_plan_list_content, null);
					holder = new ViewHolder();
					holder.englishTextView = convertView.findViewById(R.id.english_word);
					holder.transTextView = convertView.findViewById(R.id.trans_word);
					holder.checkbox = convertView.findViewById(R.id.check_box);

					holder.englishTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.getEnglishFontSize(getActivity()));
					
					holder.transTextView.setTypeface(typeface);
					holder.transTextView.setGravity(gravity);
					holder.transTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.getOtherFontSize(getActivity()));
					if (getActivity().getPackageName().endsWith(".bn")) {
						// Adds 40% of the text size as extra line spacing, e.g. 12px for 30px
						// text, only when the package name ends in ".bn".
						holder.transTextView.setLineSpacing(holder.transTextView.getPaint().getTextSize() * .4f, 1f);
					}

					holder.timeTextView = convertView.findViewById(R.id.time_view);
					// Dates use 70% of the English font size.
					holder.timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.7f * Utils.getEnglishFontSize(getActivity()));
					
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				final String[] studyPlan = studyPlanData.get(position);
				holder.englishTextView.setText(studyPlan[1]);// english
				holder.transTextView.setText(studyPlan[2]);// translation
				holder.timeTextView.setText(studyPlan[4]);// date

				// The old listener is removed first because a recycled view's listener still
				// points at its previous row; otherwise setChecked would write that row's tick
				// slot.
				holder.checkbox.setOnCheckedChangeListener(null);
				holder.checkbox.setChecked("1".equals(studyPlan[5]));
				// Captures this row's array, so a tap updates the tick state that the delete task
				// later reads.
				holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton arg0, boolean flag) {
						if (flag) {
							studyPlan[5] = "1";
						} else {
							studyPlan[5] = "0";
						}
					}
				});
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Sends the word as a search key to the other controllers, then switches
						// to tab 0.
						getTabRootManager().sendBroadcastMessage("BROADCAST_SEARCH_KEY", studyPlan[1]);
						((DictionaryActivity) getActivity()).setCurrentTab(0);
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}// end getview

		class ViewHolder {
			TextView englishTextView;
			TextView transTextView;
			TextView timeTextView;
			CheckBox checkbox;
		}

	}// end class

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Ads are re-evaluated only when the purchase change time key changes.
		if ("IN_APP_PURCHASED_ITEM_CHANGED_TIME".equals(key)) {
			handleAds();
		}
	}

	private void handleAds() {
		try {
			// Hides the ad when the "removeads" item is recorded as purchased, otherwise shows it.
			if (BillingService.isPurchased(getSharedPreferences(), "removeads")) {
				Utils.hideAd(v);
			} else {
				Utils.showAd(getActivity(), v);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	

}// end parent class
