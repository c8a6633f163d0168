/*
 * Sets a NumberPicker's value for automation by calling its registered value-change listener with
 * the old and new values on the main thread, then setting the value if the listener did not.
 * Nothing happens when the picker has no listener, and the picker is registered as an automated
 * view only for the length of the call.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.view.View;
import android.widget.NumberPicker;

import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.automation.TTAutomation11;

public class TTNativePickerElement extends TTNativeElement {
	public TTNativePickerElement(View pickerView, Boolean isOnMainWindow) {
		super(pickerView,isOnMainWindow);
	}
	
	@Override
	public void setPicker(final String value) throws Exception  {
		final NumberPicker numberPickerView = (NumberPicker)getView();
		
		if (TTAutomation11.hasNumberPickerListener(numberPickerView)) {
			TTAutomation.addAutomatedView(numberPickerView);
			try {
				runOnMainThread(new Runnable() {
					public void run() {
						NumberPicker.OnValueChangeListener listener=TTAutomation11.getNumberPickerListener(numberPickerView);
						// The string is parsed as a float and truncated, so "4.7" selects 4.
						int valueToSetTo=(int)Float.parseFloat(value);
						
						// Fire the value change event directly, then set the value
						// if the picker does not hold it yet
						//
						listener.onValueChange(numberPickerView,numberPickerView.getValue(),valueToSetTo);
						
						if(numberPickerView.getValue() != valueToSetTo)
							numberPickerView.setValue(valueToSetTo);
					}
				});
			} finally { 
				TTAutomation.removeAutomatedView(numberPickerView);
			}
		}
	}
}
