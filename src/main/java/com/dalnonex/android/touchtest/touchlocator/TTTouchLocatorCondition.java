package com.dalnonex.android.touchtest.touchlocator;

import android.view.View;

/**
 * Decides which views a touch locator search keeps.
 */
public interface TTTouchLocatorCondition {

    /**
     * @return true when the view may be the target of the touch
     */
    public boolean accept(View v);
}
