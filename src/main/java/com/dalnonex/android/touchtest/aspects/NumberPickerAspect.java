/*
 * Intercepts each call that sets a NumberPicker value-change listener: the around advice first
 * hands the picker and the app's original listener to TTAutomation11, then lets the call proceed
 * with a TTOnValueChangeListener built around that listener in its place.
 */
package com.dalnonex.android.touchtest.aspects;

import android.widget.NumberPicker;

import com.dalnonex.android.touchtest.automation.TTAutomation11;
import com.dalnonex.android.touchtest.recording.listener.TTOnValueChangeListener;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class NumberPickerAspect {

    /**
     * Calls made from this aspect or from TTRecorderAttachListener11 are left alone, so listeners
     * they set are not wrapped again.
     */
    @Around("(call(void android.widget.NumberPicker.setOnValueChangedListener(android.widget.NumberPicker.OnValueChangeListener)) "
            + "&& (args(listener) "
            + "&& !within((com.dalnonex.android.touchtest.aspects.NumberPickerAspect "
            + "|| com.dalnonex.android.touchtest.recording.TTRecorderAttachListener11))))")
    public void setOnValueChangeListener(NumberPicker.OnValueChangeListener listener, ProceedingJoinPoint
            pjp) throws Throwable {
        NumberPicker np = (NumberPicker) pjp.getTarget();
        TTAutomation11.addNumberPickerListener(np, listener);

        // The replacement array swaps the single argument, so the picker receives the wrapper; a
        // null listener is wrapped as well.
        pjp.proceed(new Object[]{new TTOnValueChangeListener(listener)});
    }
}
