/*
 * Wraps calls to Editable's insert, replace, append, delete and clear in woven code with a before
 * and after pair on one TTEditableRecorderHelper. This lets the helper see the buffer on both
 * sides of each change. The five advice pairs are identical apart from their pointcuts. Because
 * these are call pointcuts, changes the framework makes inside its own code are not seen, and
 * calls from within this aspect are excluded.
 */
package com.dalnonex.android.touchtest.aspects;

import android.text.Editable;

import com.dalnonex.android.touchtest.recording.TTEditableRecorderHelper;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class EditableAspect {

  /**
   * Shared by all five pairs; each matched call gives it beforeEditable and then afterEditable for
   * the same target.
   */
  private TTEditableRecorderHelper helper = new TTEditableRecorderHelper();

  /**
   * args(int, CharSequence, ..) covers both insert overloads, with and without the start and end
   * range.
   */
  @Pointcut("call(* android.text.Editable.insert(..)) && "
      + "(args(int, CharSequence, ..) && !within(com.dalnonex.android.touchtest.aspects.EditableAspect))")
  void Editable_insert() { };
  
  @Before("Editable_insert()")
  public void beforeInsert(JoinPoint joinPoint) {
    Editable editable = (Editable) joinPoint.getTarget();

    helper.beforeEditable(editable);
  }

  @After("Editable_insert()")
  public void afterInsert(JoinPoint joinPoint) {
    Editable editable = (Editable) joinPoint.getTarget();

    helper.afterEditable(editable);
  }

  /**
   * args(int, int, CharSequence, ..) matches replace with or without the source range.
   */
  @Pointcut("call(* android.text.Editable.replace(..)) && "
      + "(args(int, int, CharSequence, ..) && !within(com.dalnonex.android.touchtest.aspects.EditableAspect))")
  void Editable_replace() { };
  
  @Before("Editable_replace()")
  public void beforeReplace(JoinPoint joinPoint) {
    Editable editable = (Editable) joinPoint.getTarget();

    helper.beforeEditable(editable);
  }

  @After("Editable_replace()")
  public void afterReplace(JoinPoint joinPoint) {
    Editable editable = (Editable) joinPoint.getTarget();

    helper.afterEditable(editable);
  }

  /**
   * append exists in CharSequence, ranged CharSequence and char forms; the two args patterns
   * together match all three.
   */
  @Pointcut("call(* android.text.Editable.append(..)) && "
      + "((args(CharSequence, ..) || args(char)) "
      + "&& !within(com.dalnonex.android.touchtest.aspects.EditableAspect))")
  void Editable_append() { };
  
  @Before("Editable_append()")
  public void beforeAppend(JoinPoint joinPoint) {
    Editable editable = (Editable) joinPoint.getTarget();

    helper.beforeEditable(editable);
  }

  @After("Editable_append()")
  public void afterAppend(JoinPoint joinPoint) {
    Editable editable = (Editable) joinPoint.getTarget();

    helper.afterEditable(editable);
  }
  
  @Pointcut("call(* android.text.Editable.delete(..)) && "
      + "(args(int, int) && !within(com.dalnonex.android.touchtest.aspects.EditableAspect))")
  void Editable_delete() { };
  
  @Before("Editable_delete()")
  public void beforeDelete(JoinPoint joinPoint) {
    Editable editable = (Editable) joinPoint.getTarget();

    helper.beforeEditable(editable);
  }

  @After("Editable_delete()")
  public void afterDelete(JoinPoint joinPoint) {
    Editable editable = (Editable) joinPoint.getTarget();

    helper.afterEditable(editable);
  }
  
  /**
   * clear takes no arguments, so no args pattern is needed.
   */
  @Pointcut("call(* android.text.Editable.clear()) && "
      + "!within(com.dalnonex.android.touchtest.aspects.EditableAspect)")
  void Editable_clear() { };
  
  @Before("Editable_clear()")
  public void beforeClear(JoinPoint joinPoint) {
    Editable editable = (Editable) joinPoint.getTarget();

    helper.beforeEditable(editable);
  }

  @After("Editable_clear()")
  public void afterClear(JoinPoint joinPoint) {
    Editable editable = (Editable) joinPoint.getTarget();

    helper.afterEditable(editable);
  }
}
