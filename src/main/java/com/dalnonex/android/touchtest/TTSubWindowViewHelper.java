package com.dalnonex.android.touchtest;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Utility methods to assist with the detection and extraction of sub windows.
 *
 */
public class TTSubWindowViewHelper
{
	/**
	*	If a non-focusable sub window is open while a session is started,
	*	registers every window view without an enclosing parent with the
	*	{@link TTActivityManager} so its buttons are watched.
	*/
	public static void setUpSpecialSubWindowIfNecessary(WindowManager.LayoutParams wnLP, WindowManager windowManager) {
		// Window types 1000 to 1999 are the sub-window range. Only non-focusable sub-windows are
		// examined, and only while a session runs.
		if (TouchTestDriver.getInstance().isSessionStarted()) {
			if (wnLP.type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && wnLP.type <= WindowManager.LayoutParams.LAST_SUB_WINDOW) {
				if ((wnLP.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) > 0) {
					// special sub window
					//Get the view
					ArrayList<View> views = null;
					try {
						// From API 17 the view list sits in WindowManagerGlobal, reached through
						// WindowManagerImpl.mGlobal. Earlier versions reach
						// WindowManagerImpl.mViews through CompatModeWrapper.mWindowManager. Any
						// failed lookup leaves views null, so nothing is registered.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            // API Level 17: android/view/WindowManagerImpl.java extends WindowManager
                            // mGlobal is a android/view/WindowManagerGlobal object
                            Field windowManagerGlobalField = Class.forName ("android.view.WindowManagerImpl").getDeclaredField ("mGlobal");
                            windowManagerGlobalField.setAccessible (true);
                            Object mGlobal = windowManagerGlobalField.get (windowManager);
                            // Accessibility is restored after each reflective read.
                            windowManagerGlobalField.setAccessible (false);

                            // android/view/WindowManagerGlobal contains a mViews variable
                            Field viewsField = Class.forName ("android.view.WindowManagerGlobal").getDeclaredField ("mViews");
                            viewsField.setAccessible (true);
                            Object mViews = viewsField.get (mGlobal);
                            viewsField.setAccessible (false);
                            // From API 19 the framework's own list is used directly, not copied.
                            // Earlier versions copy the array into a new list.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                // mViews is a list of views
                                views = (ArrayList<View>) mViews;
                            }
                            else {
                                // mViews is an array of views
                                views = new ArrayList<View>(Arrays.asList((View[])mViews));
                            }
						}
                        else {
                            // API Level < 17

                            //android.view.WindowManagerImpl.CompatModeWrapper has a mWindowManager field to WindowManagerImpl
							final String className = "android.view.WindowManagerImpl$CompatModeWrapper";
							final String managerField = "mWindowManager";
							Field field = Class.forName (className).getDeclaredField (managerField);
							field.setAccessible (true);
							Object mViewManager = field.get (windowManager);
							field.setAccessible (false);
                            //android.view.WindowManagerImpl has a mViews field 
							field = Class.forName ("android.view.WindowManagerImpl").getDeclaredField ("mViews");
							field.setAccessible (true);
							Object mViews = field.get (mViewManager);
							field.setAccessible (false);
							views = new ArrayList<View> (Arrays.asList ( (View[])mViews));
						}
					}
					catch (NoSuchFieldException e) {
						Log.w ("ViewRecorderAspect","Unable to find the fields necessary. Perhaps a new implementation of android.view.WindowManagerImpl?");
                    }
					catch (IllegalArgumentException e)
					{
						e.printStackTrace ();
					}
					catch (IllegalAccessException e)
					{
						e.printStackTrace ();
					}
					catch (SecurityException e)
					{
						e.printStackTrace ();
					}
					catch (ClassNotFoundException e)
					{
						e.printStackTrace ();
					}
						
					// A null view list skips the loop entirely.
					for (int viewIndex = 0; views != null && viewIndex < views.size (); viewIndex++) {
						// A view whose class declares no this$0 field counts as a standalone
						// window. Each such view is registered for button watching and marks the
						// window as retrieved from the system. Views with this$0 are left alone.
						try
						{
							//A view with a parent has an enclosing instance in its this$0 field
							getEnclosingInstance (views.get(viewIndex));
						}
						catch (NoSuchFieldException e)
						{
							//view is special no parent
							final View currentView = views.get(viewIndex);
							TTActivityManager.getInstance().setWindowRetrievedFromSystem(true);
							TTActivityManager.getInstance().addSpecialButtonsToWatch(currentView);
						}
						catch (IllegalAccessException e)
						{
							e.printStackTrace ();
						}
					}
				}
			}
		}
	}

	/**
	 * Looks only at the view's own class through getDeclaredField. A subclass without its own
	 * this$0 throws NoSuchFieldException even if its superclass declares one.
	 */
	private static Object getEnclosingInstance (final View view) throws NoSuchFieldException, IllegalAccessException
	{
		// Reads the reference to the enclosing instance of an inner class
		Object returnObject = null;
		final String enclosingclassFieldName = "this$0";
		final Class<?> prvClass = view.getClass ();
		Field prvField = prvClass.getDeclaredField (enclosingclassFieldName);
		prvField.setAccessible (true);
		returnObject = prvField.get (view);
		prvField.setAccessible (false);
		return returnObject;
	}
}
