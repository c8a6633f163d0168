/*
 * Base for recording listeners: keeps the view a listener is attached to, which subclasses may
 * narrow or replace.
 */
package com.dalnonex.android.touchtest.recording.listener;

import android.view.View;

public class TTAbstractListener {

    protected View view;

    public TTAbstractListener(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
