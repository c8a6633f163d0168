/*
 * Reports the outcome of each ListPreference dialog to a preference recorder helper: before
 * onDialogClosed runs on a ListPreference, the advice takes the preference and its boolean result
 * from the join point and hands both to the helper.
 */
package com.dalnonex.android.touchtest.aspects;

import android.preference.ListPreference;

import com.dalnonex.android.touchtest.recording.TTPreferenceRecorderHelper;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class ListPreferenceRecorderRecipe {

    private TTPreferenceRecorderHelper helper = new TTPreferenceRecorderHelper();

    @Pointcut("(execution(* android.preference.ListPreference.onDialogClosed(..)) "
            + "&& (args(Boolean) "
            + "&& !within(com.dalnonex.android.touchtest.aspects.ListPreferenceRecorderRecipe)))")
    void ListPreference_onDialogClosed() {
    }

    @Before("ListPreference_onDialogClosed() && args(Boolean)")
    public void before(JoinPoint joinPoint) {
        ListPreference pref = (ListPreference) joinPoint.getTarget();
        // getArgs returns the primitive boolean argument boxed, so the cast to Boolean then
        // unboxes it.
        boolean positiveResult = (Boolean) joinPoint.getArgs()[0];
        helper.beforeClick(pref, positiveResult);
    }
}
