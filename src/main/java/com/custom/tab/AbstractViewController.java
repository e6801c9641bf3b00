/*
 * A single screen inside a tab. It inflates its layout against the tab's ViewAnimator and hands
 * navigation to the owning AbstractTabRootManager, which calls onResume when the screen is shown
 * and onDestroy when it is popped. The empty callbacks are hooks for subclasses and do nothing by
 * default.
 */
package com.custom.tab;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.preference.PreferenceManager;

/**
 * One screen inside a tab. The constructor inflates its layout; the tab root manager shows it
 * when pushed and drops it when it finishes.
 */
public abstract class AbstractViewController {
	private final AbstractTabRootManager tabRootManager;
	private final View view;

	public AbstractViewController(AbstractTabRootManager tabRootManager, int layoutId) {
		this.tabRootManager = tabRootManager;
		// Passing the animator as parent with attachToRoot false gives the inflated root the
		// parent's layout params without adding it; the manager adds the view on push.
		this.view = tabRootManager.getLayoutInflater().inflate(layoutId, tabRootManager.getViewAnimator(), false);
	}

	public View getView() {
		return view;
	}

	public Activity getActivity() {
		return tabRootManager.getActivity();
	}

	public AbstractTabRootManager getTabRootManager() {
		return tabRootManager;
	}

	public String getString(int resId) {
		return getActivity().getString(resId);
	}

	public SharedPreferences getSharedPreferences() {
		// The preferences are looked up from the activity on each call, so no instance is held
		// here.
		return PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	public void pushViewController(AbstractViewController viewController) {
		tabRootManager.pushViewController(viewController);
	}

	public void finish() {
		tabRootManager.popViewController(this);
	}

	public void onResume() {
	}

	public void onDestroy() {
	}

	/**
	 * A pushed controller finishes and returns true; the root returns false.
	 */
	public boolean onBackPressed() {
		// Back on the root is left unhandled so the activity can close. With the stack [root, A],
		// back on A pops A and returns true, and back on root returns false.
		if (tabRootManager.isRootViewController(this)) {
			return false;
		}
		finish();
		return true;
	}

	public void broadcastMessageReceived(String key, String message) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}
}
