/*
 * Controller for a tab screen with two buttons; each tap pushes a newly built controller, tied to
 * the same tab root manager, onto that tab's stack.
 */
package com.eltefen.zh;

import android.view.View;

import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;

/**
 * Tab 3: opens the Settings and Add words screens.
 */
public class OthersViewController extends AbstractViewController {

	public OthersViewController(AbstractTabRootManager tabRootManager) {
		super(tabRootManager, R.layout.others);
		// If a button id is missing, findViewById gives null and the listener call throws. The
		// exception is printed, and any listeners after that point stay unset.
		try {
			View v = getView();
			v.findViewById(R.id.button_settings).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each tap builds a fresh controller, whose constructor inflates its layout.
					pushViewController(new SettingsViewController(getTabRootManager()));
				}
			});
			v.findViewById(R.id.button_add_words).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pushViewController(new AddWordsViewController(getTabRootManager()));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
