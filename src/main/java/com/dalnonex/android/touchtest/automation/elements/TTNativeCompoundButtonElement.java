/*
 * Drives a CompoundButton, such as a checkbox or switch, through its checked state.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.widget.CompoundButton;

public class TTNativeCompoundButtonElement extends TTNativeElement {

    protected TTNativeCompoundButtonElement(CompoundButton view, boolean mainWindowChild) {
        super(view, mainWindowChild);
    }

    /**
     * Only a case-insensitive "on" checks the button; any other string unchecks it. The change is
     * posted to the main thread only when the state differs.
     */
    @Override
    public void setSwitch(String value) throws Exception {
        final boolean checkedValue = value.equalsIgnoreCase("on");
        final CompoundButton view = (CompoundButton) getView();

        if (view.isChecked() != checkedValue) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    view.setChecked(checkedValue);
                }
            });
        }
    }

    /**
     * Reported as "true" or "false".
     */
    @Override
    public String getValue() {
        CompoundButton compoundButton = (CompoundButton) getView();
        return Boolean.toString(compoundButton.isChecked());
    }
}
