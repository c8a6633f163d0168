/*
 * Substitutes a TTOnSeekBarChangeListener, built around the app's own listener, for the argument
 * of each setOnSeekBarChangeListener call made outside this aspect, so the SeekBar receives the
 * wrapper instead; a null listener is wrapped too.
 */
package com.dalnonex.android.touchtest.aspects;

import android.widget.SeekBar;

import com.dalnonex.android.touchtest.recording.listener.view.TTOnSeekBarChangeListener;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class SeekBarAspect {

    @Around("(call(void android.widget.SeekBar.setOnSeekBarChangeListener(android.widget.SeekBar.OnSeekBarChangeListener)) "
            + "&& (args(listener) "
            + "&& !within(com.dalnonex.android.touchtest.aspects.SeekBarAspect)))")
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener, ProceedingJoinPoint pjp)
            throws Throwable {
        pjp.proceed(new Object[]{new TTOnSeekBarChangeListener(listener)});
    }
}
