/*
 * Registers the row views returned by ArrayAdapter.getView with TTRecorder under their positions.
 * It also clears recorder state when either kind of fragment destroys its view. Both go through
 * static TTRecorder calls.
 */
package com.dalnonex.android.touchtest.aspects;

import android.view.View;

import com.dalnonex.android.touchtest.recording.TTRecorder;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class FragmentRecorderRecipe {

  @Pointcut("execution(android.view.View android.widget.ArrayAdapter.getView(..)) && "
      + "!within(com.dalnonex.android.touchtest.aspects.FragmentRecorderRecipe)")
  void ArrayAdapter_getView() { }
  
  /**
   * Runs only on normal return; the returned row view is registered with the position argument.
   * For example, getView(3, ...) registers the view as cell 3.
   */
  @AfterReturning(pointcut = "ArrayAdapter_getView() && args(int, android.view.View, android.view.ViewGroup)", returning = "view")
  public void afterArrayAdapterGetView(View view, JoinPoint joinPoint) {
    int cellIndex = (Integer) joinPoint.getArgs()[0];
    TTRecorder.addFragmentView(view, cellIndex);
  }
  

  /**
   * Covers both framework and support-library fragments.
   */
  @Pointcut("(execution(* android.app.Fragment.onDestroyView()) || "
      + "execution(* android.support.v4.app.Fragment.onDestroyView())) && "
      + "!within(com.dalnonex.android.touchtest.aspects.FragmentRecorderRecipe)")
  void Fragment_onDestroyView() { }
  
  @Before("Fragment_onDestroyView()")
  public void beforeFragmentOnDestroyView() {
    TTRecorder.onDestroyClean();
  }
}
