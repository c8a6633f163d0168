package com.dalnonex.android.touchtest.touchlocator;

import android.view.View;

import com.dalnonex.android.touchtest.TTCurrentActivity;
import com.dalnonex.android.touchtest.locator.Locator;

/**
 * Callbacks the locator tool needs from its host; TTTouchLocator reads the root view and current
 * activity through it.
 */
public interface TTTouchLocatorActions {
	
	/* Handles the view picked by the locator tool and its locator */
	public void onUse(View resultView, Locator l);

	/* Returns the root view to search */
	public View getRootView();

	/* Get all the locators for a particular view */
	public String getLocators(View resultView);
	
	/* Get the current activity */
	public TTCurrentActivity getCurrentActivity();
	
}
