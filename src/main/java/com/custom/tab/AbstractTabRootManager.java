/*
 * Holds the ordered stack of screen controllers for one tab and mirrors it in the tab's
 * ViewAnimator. A push adds a child view and a pop removes one, so the list and the animator's
 * children stay in step. The last list entry is the top controller: it is the displayed child, it
 * gets onResume and back presses, and it is resumed again when the controller above it is popped.
 * Broadcast messages and preference changes go to every controller in the stack, not only the top
 * one.
 */
package com.custom.tab;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.widget.ViewAnimator;

import com.eltefen.zh.DictionaryActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the stack of view controllers of one tab and shows the top one in the tab's ViewAnimator.
 */
public abstract class AbstractTabRootManager {
	private final Activity activity;
	private final LayoutInflater layoutInflater;
	private final ViewAnimator viewAnimator;
	/**
	 * Index 0 is the root and the last element is the top. The list is empty until the first push,
	 * and getTopViewController then returns null.
	 */
	private final List<AbstractViewController> viewControllers = new ArrayList<AbstractViewController>();

	public AbstractTabRootManager(Activity activity, LayoutInflater layoutInflater, ViewAnimator viewAnimator) {
		this.activity = activity;
		this.layoutInflater = layoutInflater;
		this.viewAnimator = viewAnimator;
	}

	public Activity getActivity() {
		return activity;
	}

	public LayoutInflater getLayoutInflater() {
		return layoutInflater;
	}

	public ViewAnimator getViewAnimator() {
		return viewAnimator;
	}

	public AbstractViewController getTopViewController() {
		return viewControllers.isEmpty() ? null : viewControllers.get(viewControllers.size() - 1);
	}

	public boolean isRootViewController(AbstractViewController viewController) {
		// indexOf returns -1 for a controller that is not in the stack, so such a controller is
		// never treated as the root.
		return viewControllers.indexOf(viewController) == 0;
	}

	public void pushViewController(AbstractViewController viewController) {
		viewControllers.add(viewController);
		viewAnimator.addView(viewController.getView());
		// The new view was appended, so the last child index shows it; for example, the third push
		// leaves 3 children and displays index 2.
		viewAnimator.setDisplayedChild(viewAnimator.getChildCount() - 1);
		viewController.onResume();
	}

	/**
	 * Removes the controller and its view, then shows and resumes the one below it.
	 */
	public void popViewController(AbstractViewController viewController) {
		// remove returns false for a controller that is not in the stack, so finishing the same
		// controller twice does nothing the second time.
		if (viewControllers.remove(viewController)) {
			viewAnimator.removeView(viewController.getView());
			viewController.onDestroy();
			AbstractViewController top = getTopViewController();
			if (top != null) {
				// The displayed child is found from the top controller's view, not from its
				// position, because removing a middle controller shifts the child indices.
				viewAnimator.setDisplayedChild(viewAnimator.indexOfChild(top.getView()));
				top.onResume();
			}
		}
	}

	/**
	 * True when the top controller handled back; false lets the activity handle it.
	 */
	public boolean onBackPressed() {
		AbstractViewController top = getTopViewController();
		return top != null && top.onBackPressed();
	}

	/**
	 * Reaches the controllers of every tab of the activity.
	 */
	public void sendBroadcastMessage(String key, String message) {
		((DictionaryActivity) activity).sendBroadcastMessage(key, message);
	}

	public void broadcastMessageReceived(String key, String message) {
		// The loop walks a copy of the list, so a controller that pushes or finishes while
		// handling the message does not cause a ConcurrentModificationException.
		for (AbstractViewController viewController : new ArrayList<AbstractViewController>(viewControllers)) {
			viewController.broadcastMessageReceived(key, message);
		}
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		for (AbstractViewController viewController : new ArrayList<AbstractViewController>(viewControllers)) {
			viewController.onSharedPreferenceChanged(sharedPreferences, key);
		}
	}
}
