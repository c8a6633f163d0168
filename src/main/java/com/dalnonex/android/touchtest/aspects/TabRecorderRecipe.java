/*
 * Brackets each addTab, setCurrentTab and setCurrentTabByTag call on a TabHost made outside this
 * aspect: TTRecorder.addTabHostElement receives the host before the call and removeTabHostElement
 * receives the same host after it. The three pointcuts differ only in the method matched, and each
 * has one before and one after advice with identical bodies.
 */
package com.dalnonex.android.touchtest.aspects;

import android.widget.TabHost;

import com.dalnonex.android.touchtest.recording.TTRecorder;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class TabRecorderRecipe {

    @Pointcut("(call(* android.widget.TabHost.addTab(..)) " + "&& !within(com.dalnonex.android.touchtest.aspects.TabRecorderRecipe))")
    void TabHost_addTab() {
    }

    @Before("TabHost_addTab()")
    public void beforeTabHostAddTab(JoinPoint joinPoint) {
        // getTarget is the TabHost receiving the call; the pointcut matches only TabHost methods,
        // so the cast holds.
        TTRecorder.addTabHostElement((TabHost) joinPoint.getTarget());
    }

    /**
     * After advice runs whether addTab returns or throws, so removeTabHostElement is called even
     * on a failed call, pairing with the earlier add.
     */
    @After("TabHost_addTab()")
    public void afterTabHostAddTab(JoinPoint joinPoint) {
        TTRecorder.removeTabHostElement((TabHost) joinPoint.getTarget());
    }

    @Pointcut("(call(* android.widget.TabHost.setCurrentTab(..)) " + "&& !within(com.dalnonex.android.touchtest.aspects.TabRecorderRecipe))")
    void TabHost_setCurrentTab() {
    }

    @Before("TabHost_setCurrentTab()")
    public void beforeTabHostSetCurrentTab(JoinPoint joinPoint) {
        TTRecorder.addTabHostElement((TabHost) joinPoint.getTarget());
    }

    @After("TabHost_setCurrentTab()")
    public void afterTabHostSetCurrentTab(JoinPoint joinPoint) {
        TTRecorder.removeTabHostElement((TabHost) joinPoint.getTarget());
    }

    @Pointcut("(call(* android.widget.TabHost.setCurrentTabByTag(..)) " + "&& !within(com.dalnonex.android.touchtest.aspects.TabRecorderRecipe))")
    void TabHost_setCurrentTabByTag() {
    }

    @Before("TabHost_setCurrentTabByTag()")
    public void beforeTabHostSetCurrentTabByTag(JoinPoint joinPoint) {
        TTRecorder.addTabHostElement((TabHost) joinPoint.getTarget());
    }

    @After("TabHost_setCurrentTabByTag()")
    public void afterTabHostSetCurrentTabByTag(JoinPoint joinPoint) {
        TTRecorder.removeTabHostElement((TabHost) joinPoint.getTarget());
    }

}
