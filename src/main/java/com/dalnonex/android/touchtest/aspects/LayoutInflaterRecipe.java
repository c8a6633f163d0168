/*
 * Hands each view inflated from a layout resource id to TTLayoutInflaterHelper, together with the
 * inflater, the id and the root. The two advices differ only in the inflate overload they match.
 * Inflate calls whose first argument is not an int resource id are matched by neither.
 */
package com.dalnonex.android.touchtest.aspects;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnonex.android.touchtest.recording.TTLayoutInflaterHelper;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class LayoutInflaterRecipe {

  private TTLayoutInflaterHelper helper = new TTLayoutInflaterHelper();

  @Pointcut("call(android.view.View android.view.LayoutInflater.inflate(..)) && "
      + "!within(com.dalnonex.android.touchtest.aspects.LayoutInflaterRecipe)")
  void LayoutInflater_inflate() { }

  /**
   * Matches inflate(int, ViewGroup). With a null root, the returned view is the inflated layout
   * itself. With a non-null root, inflate attaches the layout and returns the root.
   */
  @AfterReturning(pointcut = "LayoutInflater_inflate() && args(int, ViewGroup)", returning = "view")
  public void afterInflateWithRoot(View view, JoinPoint joinPoint) {
    LayoutInflater layoutInflater = (LayoutInflater) joinPoint.getTarget();
    Object[] args = joinPoint.getArgs();
    int resource = (Integer) args[0];
    ViewGroup root = (ViewGroup) args[1];

    helper.afterInflate(layoutInflater, resource, view, root);
  }

  /**
   * Same as above for inflate(int, ViewGroup, boolean). The attach flag is not passed on, although
   * it decides whether view is the root or the inflated layout.
   */
  @AfterReturning(pointcut = "LayoutInflater_inflate() && args(int, ViewGroup, boolean)", returning = "view")
  public void afterInflateWithRootAndAttach(View view, JoinPoint joinPoint) {
    LayoutInflater layoutInflater = (LayoutInflater) joinPoint.getTarget();
    Object[] args = joinPoint.getArgs();
    int resource = (Integer) args[0];
    ViewGroup root = (ViewGroup) args[1];

    System.out.println("====> after LayoutInflater_inflate(int, ViewGroup, boolean) <====");

    helper.afterInflate(layoutInflater, resource, view, root);
  }
}
