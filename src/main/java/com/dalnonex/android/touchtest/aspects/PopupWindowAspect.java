/*
 * After a PopupWindow constructor returns in code outside the recording and touchlocator packages,
 * gives the new window a new BitmapDrawable with no bitmap as its background, so such windows
 * start with a non-null background.
 */
package com.dalnonex.android.touchtest.aspects;

import android.graphics.drawable.BitmapDrawable;
import android.widget.PopupWindow;

import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class PopupWindowAspect {
    @Pointcut("call(android.widget.PopupWindow.new(..))")
    void popupWindowConstructor() {
    }

    @AfterReturning(pointcut = "popupWindowConstructor() && !within((com.dalnonex.android.touchtest.recording..* || com.dalnonex.android.touchtest.touchlocator..*))",
            returning = "popupWindow")
    public void popupWindowConstructor(PopupWindow popupWindow) {
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
    }
}
