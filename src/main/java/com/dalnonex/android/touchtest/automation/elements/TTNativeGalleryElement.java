package com.dalnonex.android.touchtest.automation.elements;

import android.widget.Gallery;

public class TTNativeGalleryElement extends TTNativeElement {

    protected TTNativeGalleryElement(Gallery view, boolean mainWindowChild) {
        super(view, mainWindowChild);
    }

    /**
     * The position of the selected item, -1 when none is.
     */
    @Override
    public String getValue() {
        return Integer.toString(((Gallery) getView()).getSelectedItemPosition());
    }
}
