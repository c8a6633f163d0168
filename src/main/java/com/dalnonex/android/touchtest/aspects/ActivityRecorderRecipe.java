/*
 * AspectJ advice hooks activity lifecycle points to start a touch test recording session and to
 * attach recorder listeners. When an activity is created, or gets a new intent, that carries touch
 * test details, TouchTestDriver is prepared and a session is started. The session is not started
 * if it is stale for that activity or one has already started. For list activities, listeners are
 * injected into the list view after an adapter is set. All shared state lives in the
 * TouchTestDriver and TTRecorder singletons, which these advices read and update.
 */
package com.dalnonex.android.touchtest.aspects;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;

import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class ActivityRecorderRecipe {

  /*
   * Injects the recorder listeners into the list view right after the list adapter is set.
   */
  @Pointcut("call(* android.app.ListActivity.setListAdapter(..)) && "
      + "(args(android.widget.ListAdapter) && !within(com.dalnonex.android.touchtest.aspects.ActivityRecorderRecipe))")
  void Activity_setListAdapter() { };

  /**
   * Runs after setListAdapter returns, so the injection happens once the list view has its adapter
   * in place.
   */
  @After("Activity_setListAdapter() && args(android.widget.ListAdapter)")
  public void afterSetListAdapter(JoinPoint joinPoint) {
    System.out.println("after ListActivity_setListAdapter");
    ListActivity activity = (ListActivity) joinPoint.getTarget();
    TTRecorder.getInstance().injectListeners(activity.getListView());
  }

  /**
   * An execution pointcut, so it fires inside activity classes whose own onNewIntent is woven, not
   * at the framework's call site.
   */
  @Pointcut("execution(* android.app.Activity.onNewIntent(..)) && "
      + "!within(com.dalnonex.android.touchtest.aspects.ActivityRecorderRecipe)")
  void Activity_onNewIntent() { }
  
  @Before("Activity_onNewIntent() && args(Intent)")
  public void beforeOnNewIntent(JoinPoint joinPoint) {
    Activity activity = (Activity) joinPoint.getTarget();
    
    // The intent comes from the argument rather than activity.getIntent(), because the activity's
    // stored intent still holds the earlier launch until setIntent is called.
    Intent intent = (Intent) joinPoint.getArgs()[0];

    TouchTestDriver tt = TouchTestDriver.getInstance();
    Uri launchUrl = intent.getData();

    System.out.println("ActivityRecorder: before onNewIntent() activity: " + activity + ", launchUrl = " + launchUrl);
    // All three checks must pass: the intent carries touch test details, it is not stale for this
    // activity, and no session has started yet. Otherwise the advice does nothing and onNewIntent
    // runs unchanged.
    if (tt.doesContainTouchTestDetails(intent) &&
        !tt.isStaleSession(activity, intent) &&
        !tt.isSessionStarted()) {

      // Repeats the onCreate path in one place: register the intent, do the pre-create step,
      // initialise the driver, then start the session, so a session can begin without the activity
      // being recreated.
      tt.setNewIntent(activity, intent);
      tt.beforeActivityCreate(activity);
      TouchTestDriver.getInstance().initDriver(activity.getApplicationContext());
      tt.startSession(activity);
    }
  }

  @Pointcut("(execution(* android.app.Activity.onCreate(..)) && "
      + "(args(android.os.Bundle) && !within(com.dalnonex.android.touchtest.aspects.ActivityRecorderRecipe)))")
  void Activity_onCreate() { }

  /*
   * Runs before onCreate().
   */
  @Before("Activity_onCreate() && args(android.os.Bundle)")
  public void beforeOnCreate(JoinPoint joinPoint) {
    /*
     * Makes sure the JavaScript evaluator instance exists.
     */
    TTAUTJavaScriptEvaluator.getInstance();

    Activity activity = (Activity) joinPoint.getTarget();
    TouchTestDriver tt = TouchTestDriver.getInstance();
    Uri launchUrl = activity.getIntent().getData();

    System.out.println("ActivityRecorder: before " + joinPoint.getTarget() + "_onCreate(), launchUrl = " + launchUrl);
    // Only launches with touch test details get the pre-create step; the session itself is started
    // later in afterOnCreate.
    if (tt.doesContainTouchTestDetails(activity.getIntent())) {
      tt.beforeActivityCreate(activity);
    }
  }

  @After("Activity_onCreate() && args(android.os.Bundle)")
  public void afterOnCreate(JoinPoint joinPoint) {

    Activity activity = (Activity) joinPoint.getTarget();
    TouchTestDriver tt = TouchTestDriver.getInstance();
    Uri launchUrl = (activity.getIntent() != null) ? activity.getIntent().getData() : null;

    System.out.println("ActivityRecorder: after " + joinPoint.getTarget() + "_onCreate(), launchUrl = " + launchUrl);
    if (tt.doesContainTouchTestDetails(activity.getIntent())) {
      // The driver is initialised for every create with touch test details, even when the session
      // start below is skipped.
      tt.initDriver(activity.getApplicationContext());
      // A single-instance activity that was already visited does not start a session again. If
      // both checks are true, it is skipped; any other combination goes on to the stale and
      // started checks.
      if (!(tt.isSingleInstance(activity) && tt.isActivityVisited(activity))) {
        System.out.println("ActivityRecorder: after onCreate() calling startSession on activity: " + activity);
        if (!tt.isStaleSession(activity, activity.getIntent()) && !tt.isSessionStarted()) {
          tt.startSession(activity);
        }
      }
    }
  }
}
