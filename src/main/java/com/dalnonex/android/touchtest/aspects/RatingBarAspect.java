/*
 * Substitutes a TTOnRatingBarChangeListener, built around the app's own listener, for the argument
 * of each setOnRatingBarChangeListener call made outside this aspect, so the RatingBar receives
 * the wrapper instead; a null listener is wrapped too.
 */
package com.dalnonex.android.touchtest.aspects;

import android.widget.RatingBar;

import com.dalnonex.android.touchtest.recording.listener.view.TTOnRatingBarChangeListener;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class RatingBarAspect {

    @Around("(call(void android.widget.RatingBar.setOnRatingBarChangeListener(android.widget.RatingBar.OnRatingBarChangeListener)) "
            + "&& (args(listener) "
            + "&& !within(com.dalnonex.android.touchtest.aspects.RatingBarAspect)))")
    public void setOnRatingBarChangeListener(RatingBar.OnRatingBarChangeListener listener, ProceedingJoinPoint pjp)
            throws Throwable {
        pjp.proceed(new Object[]{new TTOnRatingBarChangeListener(listener)});
    }
}
