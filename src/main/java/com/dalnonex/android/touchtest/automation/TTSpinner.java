package com.dalnonex.android.touchtest.automation;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.dalnonex.android.touchtest.TTLog;

import java.lang.reflect.Field;

/**
 * Exposes some internal workings of the built in dropdown spinner so TouchTest can verify that it's dialog
 * is open or not.
 * 
 *
 */
public final class TTSpinner {

	private Spinner spinner;
	private AlertDialog dialog;
	private PopupWindow dropdownPopup;
	/**
	 * Makes the reflective lookup a one-shot.
	 */
	private boolean popupResolved;

	
	/**
	 * Construct new spinner.
	 * 
	 * @param spinner
	 */
	public TTSpinner(Spinner spinner) {
		this.spinner = spinner;
	}
	
	
	/**
	 * Get dialog view.  
	 * 
	 * @return Dialog view, or null if dialog is closed.
	 */
	public View getDialogView() {
		resolvePopup();
		// A dialog or a drop-down is returned only while showing.
		if (dialog != null) {
			if (dialog.isShowing()) {
				return dialog.getWindow().getDecorView();
			}
		} else {
			if (dropdownPopup != null && dropdownPopup.isShowing()) {
				return dropdownPopup.getContentView();
			}
		}
		
		return null;
	}
	
	
	/**
	 * Get dialog window layout params.
	 * 
	 * @return Layout params, or null if dialog is not showing.
	 */
	public WindowManager.LayoutParams getDialogLayoutParams() {
		resolvePopup();
		// Drop-down spinners always yield null here.
		if (dialog != null) {
			if (dialog.isShowing()) {
				return dialog.getWindow().getAttributes();
			}
		}
		
		return null;
	}

	
	/**
	 * Resolve "popup" objects from Spinner mPopup member.
	 */
	private void resolvePopup() {
		// Nothing is tried until the spinner is shown. After the first attempt, successful or not,
		// popupResolved stays true, so a failure is never retried.
		if (!popupResolved && spinner.isShown()) {
			try {
				// Private framework fields are read by name. If one is absent, the exception is
				// caught below and both popups stay null.
				Field mPopupField = Spinner.class.getDeclaredField("mPopup");
				mPopupField.setAccessible(true);
				Object mPopup = mPopupField.get(spinner);

				if (mPopup != null) {
					if (mPopup.getClass().getName().equals("android.widget.Spinner$DialogPopup")) {
						TTLog.log("Found \"dialog\" spinner.");
						Field mDialogField = mPopup.getClass().getDeclaredField("mPopup");
						mDialogField.setAccessible(true);
						dialog = (AlertDialog)mDialogField.get(mPopup);
					} else if (mPopup.getClass().getName().equals("android.widget.Spinner$DropdownPopup")) {
						TTLog.log("Found \"drop-down\" spinner.");
						// getDeclaredField does not search superclasses, so the field is looked up
						// on ListPopupWindow, where it is declared.
						Class<?> listPopupWindowClass = Class.forName("android.widget.ListPopupWindow");
						Field dropdownPopupField = listPopupWindowClass.getDeclaredField("mPopup");
						dropdownPopupField.setAccessible(true);
						dropdownPopup = (PopupWindow)dropdownPopupField.get(mPopup);
					} else {
						TTLog.log("Unrecognized spinner type.  mPopup class is: " + mPopup.getClass());
					}	
				}
			} catch (Exception e) {
				TTLog.log("Failed to obtain spinner dialog.", e);
			}
			
			popupResolved = true;
		}
	}
}
