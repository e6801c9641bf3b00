/*
 * Fills one tab with its first screen: identifiers 0 to 3 push the word details, study plan, games
 * or others controller, and any other value pushes nothing. An exception while building a
 * controller is printed and swallowed, leaving the tab empty.
 */
package com.eltefen.zh;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.ViewAnimator;

import com.custom.tab.AbstractTabRootManager;

public class TabRootManager extends AbstractTabRootManager{
    public TabRootManager(Activity activity, LayoutInflater layoutInflater, ViewAnimator viewAnimator, int tabIdentifier) {
        super(activity, layoutInflater, viewAnimator);
        try {
            switch(tabIdentifier){
            	case 0:
            		pushViewController(new WordDetailsViewController(this));
            		break;
            	case 1:
            		pushViewController(new StudyPlanViewController(this));
            		break;
            	case 2:
            		pushViewController(new GamesViewController(this));
            		break;
            	case 3:
            		pushViewController(new OthersViewController(this));
            		break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
