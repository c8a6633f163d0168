/*
 * Aspects bracket EditText text changes and key handling so the recorder can capture text entry.
 * Calls to setText and setInputType on an EditText are wrapped in before and after calls to one
 * shared TTEditTextRecorderHelper. Key listeners are replaced by a TTOnKeyListener wrapper. A back
 * key released before the input method sees it is recorded. Most pointcuts leave out calls made
 * from the touchtest packages, and setText and setInputType calls inside a support Fragment's
 * onActivityResult are not matched.
 */
package com.dalnonex.android.touchtest.aspects;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.recording.TTEditTextRecorderHelper;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.listener.view.TTOnKeyListener;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class EditTextAspect {
  /**
   * One helper serves the setText and the setInputType join points, so any state it keeps between
   * its before and after calls is shared by both.
   */
  private TTEditTextRecorderHelper helper = new TTEditTextRecorderHelper();

  /**
   * target() is a runtime check, so this matches any setText call whose receiver is an EditText at
   * run time, whatever type it is declared as at the call site.
   */
  @Pointcut("call(* setText(..)) && "
      + "(!withincode(* android.support.v4.app.Fragment.onActivityResult(..)) && "
      + "(target(android.widget.EditText) && "
      + "(!within(com.dalnonex.android.touchtest.aspects.EditTextAspect) && "
      + "!within(com.dalnonex.android.touchtest..*))))")
  void EditText_setText() { };

  @Before("EditText_setText()")
  public void beforeSetText(JoinPoint joinPoint) {

    EditText editTextView = (EditText) joinPoint.getTarget();
    helper.beforeSetText(editTextView);
  }

  @After("EditText_setText()")
  public void afterSetText(JoinPoint joinPoint) {

    EditText editTextView = (EditText) joinPoint.getTarget();
    helper.afterSetText(editTextView);
  }

  @Pointcut("call(* setInputType(..)) && "
      + "(!withincode(* android.support.v4.app.Fragment.onActivityResult(..)) && "
      + "(target(android.widget.EditText) && "
      + "(!within(com.dalnonex.android.touchtest.aspects.EditTextAspect) && "
      + "!within(com.dalnonex.android.touchtest..*))))")
  void EditText_setInputType() { };

  /**
   * setInputType reuses the setText hooks on the helper, so an input type change is handled the
   * same way as a text change.
   */
  @Before("EditText_setInputType()")
  public void beforeSetInputType(JoinPoint joinPoint) {

    EditText editTextView = (EditText) joinPoint.getTarget();
    helper.beforeSetText(editTextView);
  }

  @After("EditText_setInputType()")
  public void afterSetInputType(JoinPoint joinPoint) {

    EditText editTextView = (EditText) joinPoint.getTarget();
    helper.afterSetText(editTextView);
  }

  /*
   * Wraps every key listener set on an EditText so that key events get recorded.
   */
  @Around("(call(void android.widget.EditText.setOnKeyListener(android.view.View.OnKeyListener)) && "
      + "(args(listener) && !within(com.dalnonex.android.touchtest.aspects.EditTextAspect)))")
  public void aroundSetOnKeyListener(View.OnKeyListener listener, ProceedingJoinPoint pjp) throws Throwable {
    // proceed swaps the listener argument for the wrapper, so the EditText ends up holding a
    // TTOnKeyListener around the app's own listener.
    pjp.proceed(new Object[] { new TTOnKeyListener(listener) });
  }

  /**
   * Matching both execution and call means it fires when onKeyPreIme runs in a woven EditText
   * subclass and when woven code invokes it directly.
   */
  @Pointcut("((execution(* android.widget.EditText.onKeyPreIme(..)) "
      + "|| call(* android.widget.EditText.onKeyPreIme(..)) ) "
      + "&& (args(int, android.view.KeyEvent) && !within(com.dalnonex.android.touchtest..*)))")
  void EditText_onKeyPreIme() { };

  @Before("EditText_onKeyPreIme() && args(int, android.view.KeyEvent)")
  public void beforeOnKeyPreIme(JoinPoint joinPoint) {
    int keyCode = (Integer) joinPoint.getArgs()[0];
    KeyEvent keyEvent = (KeyEvent) joinPoint.getArgs()[1];
    EditText editText = (EditText) joinPoint.getTarget();
    
    // Only the release of the back key is recorded. For example, KEYCODE_BACK with ACTION_DOWN, or
    // any other key code, passes through untouched.
    if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
      // The event's down time is stored on the driver before the key is recorded.
      TouchTestDriver.getInstance().setLastActionDownTime(keyEvent.getDownTime());
      TTRecorder.recordPreImeKey(editText, KeyEvent.KEYCODE_BACK);
    }
  }
}
