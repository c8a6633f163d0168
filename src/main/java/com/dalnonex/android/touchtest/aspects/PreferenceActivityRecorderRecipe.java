/*
 * Passes each preference-tree click in a PreferenceActivity to a preference recorder helper before
 * the activity handles it: the advice reads the PreferenceScreen and the clicked Preference from
 * the join point arguments and forwards both.
 */
package com.dalnonex.android.touchtest.aspects;

import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.dalnonex.android.touchtest.recording.TTPreferenceRecorderHelper;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class PreferenceActivityRecorderRecipe {

    private TTPreferenceRecorderHelper helper = new TTPreferenceRecorderHelper();

    @Pointcut("(execution(* android.preference.PreferenceActivity.onPreferenceTreeClick(..)) "
            + "&& (args(android.preference.PreferenceScreen, android.preference.Preference) "
            + "&& !within(com.dalnonex.android.touchtest.aspects.PreferenceActivityRecorderRecipe)))")
    void PreferenceActivity_onPreferenceTreeClick() {
    }

    @Before("PreferenceActivity_onPreferenceTreeClick() && args(android.preference.PreferenceScreen, android.preference.Preference)")
    public void before(JoinPoint joinPoint) {
        PreferenceScreen screen;
        Preference pref;
        // The args array follows the parameter order of onPreferenceTreeClick, so index 0 is the
        // screen and index 1 the preference; the args() clause restricts the advice to these two
        // parameter types.
        Object[] args = joinPoint.getArgs();
        screen = (PreferenceScreen) args[0];
        pref = (Preference) args[1];

        helper.beforeClick(screen, pref);
    }

}
