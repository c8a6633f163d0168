/*
 * Intercepts calls that set an editor-action listener on a text view and replaces the supplied
 * listener with a TTOnEditorActionListener built from the original listener and the target view.
 * The original call then proceeds with the wrapper. Calls made from inside the recording package
 * are not matched, so they pass through unchanged.
 */
package com.dalnonex.android.touchtest.aspects;

import android.view.View;
import android.widget.TextView;

import com.dalnonex.android.touchtest.recording.listener.text.TTOnEditorActionListener;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class TextViewAspect {
	@Around("(call(void *.setOnEditorActionListener(android.widget.TextView.OnEditorActionListener)) && (args(listener) && !within(com.dalnonex.android.touchtest.recording..*)))")
	public void aroundSetOnEditorActionListener(final TextView.OnEditorActionListener listener, final ProceedingJoinPoint p_oJoinPoint) {
		try {
			final View oView = (View) p_oJoinPoint.getTarget();
			final TextView.OnEditorActionListener oWrapperEditorActionListener = new TTOnEditorActionListener(listener, oView);
			p_oJoinPoint.proceed(new Object[] { oWrapperEditorActionListener });
		} catch (Throwable ex) {
			// The throw is only there for the compiler, because rethrow never returns normally;
			// checked exceptions from proceed come out unwrapped.
			throw rethrow(ex);
		}
	}

	// rethrows any Throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
