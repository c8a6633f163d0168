/*
 * Stands in for a window's Window.Callback: every callback is forwarded to a delegate, and touch,
 * key and menu events are also fed to the recording and automation helpers. getCallback picks the
 * delegate: the weakly held callback if it is still reachable, otherwise fallbackCallback. An
 * instance built from a PopupWindow has neither, so its forwarding methods return false or null.
 * Menu state is shared across calls: the menu key sets menuKeyPressed, which is cleared by an item
 * selection or a panel close. The automation menu-opened flag is set when a menu is created or
 * opened and cleared on selection or close.
 */
package com.dalnonex.android.proxy;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.PopupWindow;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.TTScrollableViewHelper;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder;
import com.dalnonex.android.touchtest.recording.gestures.TTGestureManager;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocator;

import java.lang.ref.WeakReference;
import java.util.List;

public class TTWindowCallback extends TTAbstractWindowCallback implements View.OnTouchListener {

    WeakReference<Window.Callback> callbackRef = null;
    WeakReference<Window> windowRef = null;
    WeakReference<PopupWindow> popupRef = null;
    Window.Callback fallbackCallback;
 	private boolean menuKeyPressed;
 	

	public TTWindowCallback(Window window, Window.Callback callback) {
		// The window's current callback wins. The passed-in callback is used only when the window
		// has none.
		callbackRef = new WeakReference<Window.Callback>(window.getCallback()!=null ?window.getCallback() : callback); 
		// A strong copy of the same delegate, which getCallback returns whenever the weak
		// reference is empty or absent.
		fallbackCallback = callbackRef.get();
		windowRef = new WeakReference<Window>(window);
	}
	
	public TTWindowCallback(PopupWindow popupWindow) {
		popupRef = new WeakReference<PopupWindow>(popupWindow);
	}

	public Window.Callback getCallback() {
		if (callbackRef == null)
			return fallbackCallback;

		if (callbackRef.get() != null)
			return callbackRef.get();
		else
			return fallbackCallback;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Remember the menu key so that the next menu item selection gets recorded
		if(event.getKeyCode() == KeyEvent.KEYCODE_MENU){
			menuKeyPressed = true;
		}
		// Every key event reaches the recorder before the delegate, including the menu key.
		TTRecorder.getInstance().dispatchKeyEvent(event);
		
		if(getCallback()!=null)
			return getCallback().dispatchKeyEvent(event);
		else 
			return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Touches are recorded only while recording is on and the touch locator is off. Otherwise
		// the event goes straight to the delegate.
		if (TTRecorder.isRecording() && !TTTouchLocator.isEnabled()) {
			List<TTMotionEventGestureRecorder.MultiTouchEvent> multiTouchSequence = TTMotionEventGestureRecorder.toMultiTouchEvents(event);
			TTMotionEventGestureRecorder.getInstance().processTouchEvents(TTActivityManager.getInstance().getCurrentActivity().getDecorView(), event, multiTouchSequence);

			// Scrolls of scroll views, and the gestures (double tap, pinch, rotate, map region)
			// whose detectors are fed from here and flushed at each up.
			TTScrollableViewHelper.getInstance().beforeOnTouchEvent(event);
			Activity activity = TTActivityManager.getInstance().getCurrentActivity().getActivity();
			// The gesture manager is reset on the first finger down, fed every event, and has its
			// queued gestures handled on the final up.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				TTGestureManager.getInstance().initTouchEvent(activity);
			TTGestureManager.getInstance().onTouchEvent(activity, event);
			if (event.getAction() == MotionEvent.ACTION_UP)
				TTGestureManager.getInstance().handleQueue();
		} 
		
		if(getCallback()!=null)
			return getCallback().dispatchTouchEvent(event);
		else 
			return false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		if (TTRecorder.isRecording() && !TTTouchLocator.isEnabled()) {
			List<TTMotionEventGestureRecorder.MultiTouchEvent> multiTouchSequence = TTMotionEventGestureRecorder.toMultiTouchEvents(event);
			TTMotionEventGestureRecorder.getInstance().processTouchEvents(TTActivityManager.getInstance().getCurrentActivity().getDecorView(), event, multiTouchSequence);
		}
		
		// Returning false leaves the view's own touch handling untouched. Only raw motion is
		// recorded here, with no scroll or gesture detection.
		return false;
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
		if(getCallback()!=null){
			return getCallback().dispatchTrackballEvent(event);
		}
		else 
			return false;
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		if(getCallback()!=null)
			return getCallback().dispatchPopulateAccessibilityEvent(event);
		else 
			return false;
	}

	@Override
	public View onCreatePanelView(int featureId) {
		if(getCallback()!=null)
			return getCallback().onCreatePanelView(featureId);
		else 
			return null;
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		// The menu is stored for automation before the delegate builds it.
		TTAutomation.setMostRecentMenu(menu);
		TTAutomation.setMenuOpened(true);
		if(getCallback()!=null)
			return getCallback().onCreatePanelMenu(featureId, menu);
		else 
			return false;
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		if(getCallback()!=null)
			return getCallback().onPreparePanel(featureId, view, menu);
		else 
			return false;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		TTAutomation.setMostRecentMenu(menu);
		TTAutomation.setMenuOpened(true);
		if(getCallback()!=null)
			return getCallback().onMenuOpened(featureId, menu);
		else 
			return false;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		// Record the selection only when the menu was opened with the menu key
		if(menuKeyPressed){
			menuKeyPressed = false;
			TTRecorder.getInstance().recordSelectItem(item.getItemId());
		}
		
		TTAutomation.setMenuOpened(false);
		
		if(getCallback()!=null)
			getCallback().onMenuItemSelected(featureId, item);
		// Returns false whatever the delegate returns.
		return false;
	}

	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
		if(getCallback()!=null)
			getCallback().onWindowAttributesChanged(attrs);
	}

	@Override
	public void onContentChanged() {
		if(getCallback()!=null)
			getCallback().onContentChanged();		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(getCallback()!=null)
			getCallback().onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onAttachedToWindow() {
		if(getCallback()!=null)
			getCallback().onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow() {
		if(getCallback()!=null)
			getCallback().onDetachedFromWindow();
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		// A close records a dismiss only if the menu flag is still set. A preceding item selection
		// has already cleared it, so that case records no dismiss.
		menuKeyPressed = false;
		
		if(TTAutomation.isMenuOpened()){
			TTRecorder.getInstance().recordDismiss();
		}
			
		TTAutomation.setMenuOpened(false);

		if(getCallback()!=null){
			getCallback().onPanelClosed(featureId, menu);
		}
	}

	@Override
	public boolean onSearchRequested() {
		if(getCallback()!=null)
			return getCallback().onSearchRequested();
		else 
			return false;
	}
}
