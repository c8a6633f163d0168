/*
 * Drives the app under test for automation commands: key presses and typed text, menu actions,
 * orientation, a simulated shake, and the editor-action keys on text fields. Most instance methods
 * look up the current Activity through TTActivityManager and post their UI work through
 * TouchTestHelper.runOnUiThread. Typed text instead goes through Instrumentation on the calling
 * thread. Static state links it to other code: weak registries of sensor listeners and automated
 * views, the most recent Menu and menu-open flag, and flags for web page load and view change.
 * shake() reads the listener registry, and selectItem() reads the remembered menu.
 */
package com.dalnonex.android.touchtest.automation;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.recording.listener.TTShakeDetector;
import com.dalnonex.android.touchtest.recording.listener.text.TTOnEditorActionListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;

/** 
 * Stores utility functions related to application automation 
 *
 */
public final class TTAutomation {

   /* Class Variables
   *******************************************************************************************************************/
   public static final long s_keyStrokeDelay = 200;
  
   /**
    * A WeakHashMap used as a weak set: values are always null, and an entry drops out once the
    * listener is no longer reachable elsewhere. Every access synchronizes on the map itself,
    * including the iteration in shake().
    */
   private static Map<SensorEventListener, Object> sensorEventListeners = new WeakHashMap<SensorEventListener, Object>();
   /**
    * A weak set of views registered through addAutomatedView, guarded by locking the map like the
    * sensor registry.
    */
   private static Map<View, Object> automatedViews = new WeakHashMap<View, Object>();
   /**
    * Created lazily on the first listener registration, under the sensorEventListeners lock.
    */
   private static TTShakeDetector shakeDetector;
   /**
    * A weak reference, so remembering a menu does not keep it alive. getMostRecentMenu can return
    * null once it has been collected.
    */
   private static WeakReference<Menu> mostRecentMenu = null;
   /**
    * Plain static flags with no locking, written and read through the simple accessors below.
    */
   private static boolean menuOpened = false;
   private static boolean viewChanged = false;

   /**
    * Marked volatile and also accessed through synchronized accessors, so a value set on one
    * thread is seen by readers on others.
    */
   private static volatile boolean webPageLoaded = false;


   /* Methods/Utils
   *******************************************************************************************************************/

   public static void addSensorEventListener(SensorEventListener listener) {
      // The same lock also covers the lazy creation of shakeDetector, so concurrent first
      // registrations create it only once.
      synchronized (sensorEventListeners) {
         sensorEventListeners.put(listener, null);

         if (shakeDetector == null) {
            shakeDetector = TTShakeDetector.getInstance();
         }
      }
   }

   public static void removeSensorEventListener(SensorEventListener listener) {
      synchronized (sensorEventListeners) {
         sensorEventListeners.remove(listener);
      }
   }

   public static void addAutomatedView(View view) {
      synchronized (automatedViews) {
         automatedViews.put(view, null);
      }
   }

   public static boolean isAutomatedView(View view) {
      synchronized (automatedViews) {
         return automatedViews.containsKey(view);
      }
   }

   public static void removeAutomatedView(View view) {
      synchronized (automatedViews) {
         automatedViews.remove(view);
      }
   }

   private static void sendKeyPreIme(final int keyCode) throws Exception {
      // The Activity is resolved on the calling thread and captured for the posted runnable.
      final Activity act = TTActivityManager.getInstance().getCurrentActivity().getActivity();
  
       TouchTestHelper.runOnUiThread(new Runnable() {          
          @Override
          public void run() {          
            
             //Construct the navigational key event as an action up and down event and sent via onKeyPreIme of the focused view, if any
             KeyEvent eventDown = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
             // dispatchKeyEventPreIme delivers the key before any input method sees it, which
             // suits hardware keys such as MENU that the IME should not consume.
             act.getWindow().getDecorView().dispatchKeyEventPreIme(eventDown);
             try {
               // A 200 ms pause separates the down and up events so the pair looks like a real
               // press. Interruption is printed and the up event is still sent.
               Thread.sleep(200);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
             KeyEvent eventUp = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
             act.getWindow().getDecorView().dispatchKeyEventPreIme(eventUp);
          }
       }); 
   }   

   private static void sendKeyDispatch(final int keyCode) throws Exception {
      final Activity act = TTActivityManager.getInstance().getCurrentActivity().getActivity();

      TouchTestHelper.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            KeyEvent eventDown = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
            // Goes through the Activity's normal key dispatch. A full down/up pair is sent so
            // handlers that act on either edge see a complete press.
            act.dispatchKeyEvent(eventDown);
            
            try {
               Thread.sleep(200);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
             KeyEvent eventUp = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
             act.dispatchKeyEvent(eventUp);
         }
      }); 
   }   
   
   
   /** Types the given string on the device one character at a time.
    * @param eventAction- The text to be sent to the device
    */   
   protected static void typeString(String eventAction) {
     
      // Each character is sent as its own string with s_keyStrokeDelay (200 ms) after it, so "abc"
      // takes about 600 ms. sendStringSync blocks until the events are handled and must not be
      // called on the main thread.
      Instrumentation instr = new Instrumentation();
      char[] charArr = eventAction.toCharArray();
      
      for(int i=0; i<charArr.length; i++) {
         instr.sendStringSync(String.valueOf(charArr[i]));
         try {
            Thread.sleep(s_keyStrokeDelay);
         }
         catch(InterruptedException ie) {
            //ignore
         }
      } 
   }   

   /** Converts a keycode in string format to an Action String. For example, ";" to "KEYCODE_SEMICOLON".
    * @param eventAction- The specific string representation of a key ("; ") to be sent to the device
   * @return Action String
    */   
   protected static String toKeyCodeName(String eventAction) {
     
      // The match is on the exact string. For example ";" becomes "KEYCODE_SEMICOLON", while an
      // unmatched value simply gets the prefix, so "A" becomes "KEYCODE_A" and "ENTER" becomes
      // "KEYCODE_ENTER".
      if(eventAction.equals("'")) {
         eventAction = "KEYCODE_APOSTROPHE";
      }
      else if(eventAction.equals("@")){
         eventAction = "KEYCODE_AT";
      }
      else if(eventAction.equals("\\")) {
         eventAction = "KEYCODE_BACKSLASH";
      }
      else if(eventAction.equals(",")) {
         eventAction = "KEYCODE_COMMA";
      }      
      else if(eventAction.equals("=")) {
         eventAction = "KEYCODE_EQUALS";
      }
      else if(eventAction.equals("`")) {
         eventAction = "KEYCODE_GRAVE";
      }
      else if(eventAction.equals("[")) {
         eventAction = "KEYCODE_LEFT_BRACKET";
      }
      else if(eventAction.equals("-")) {
      eventAction = "KEYCODE_MINUS";
      }
      else if(eventAction.equals(".")) {
         eventAction = "KEYCODE_PERIOD";
      }
      else if(eventAction.equals("+")) {
         eventAction = "KEYCODE_PLUS";
      }
      else if(eventAction.equals("#")) {
         eventAction = "KEYCODE_POUND";
      }
      else if(eventAction.equals("]")) {
         eventAction = "KEYCODE_RIGHT_BRACKET";
      }
      else if(eventAction.equals(";")) {
         eventAction = "KEYCODE_SEMICOLON";
      }
      else if(eventAction.equals("/")) {
         eventAction = "KEYCODE_SLASH";
      }
      else if(eventAction.equals("*")) {
         eventAction = "KEYCODE_STAR";
      }
      else if(eventAction.equals(" ")) {
         eventAction = "KEYCODE_SPACE";
      }
      else {
         eventAction = "KEYCODE_" + eventAction;
      }
    
      return eventAction;
   }   
   
   /** Sends text to the device based on the keycode passed in. 
    * @param eventAction- The specific string representation of a key to be sent to the device
   * @throws Exception
    */
   public static void keyPress(String eventAction) throws Exception {
      // The argument is typed as literal text through typeString, one character at a time.
      typeString(eventAction);
   }
   
   /* Convenience Methods
   *******************************************************************************************************************/
   
   /**
    * Turn on Caps Lock in order to send capitalized key events
 * @throws Exception 
    */
   public void capsLockOn() throws Exception {
      int keyCode;
      
      // Before Honeycomb the caps state is only a flag on the driver. From API 11 the
      // KEYCODE_CAPS_LOCK constant is read by reflection, with getInt(null) because it is a static
      // field, and then sent through Instrumentation.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
         TouchTestDriver.getInstance().setCapsLockOn(true);
      } else {
         Instrumentation instr=new Instrumentation();
         try {
            Field f = KeyEvent.class.getField("KEYCODE_CAPS_LOCK");
            keyCode = f.getInt(null);
            try {
               // Instrumentation may refuse to inject the event with a SecurityException, which is
               // swallowed so the command does not fail.
               instr.sendCharacterSync(keyCode);
            } catch (SecurityException e) {
               //ignore
            }

         } catch (NoSuchFieldException e) {
            TTLog.log("Unknown keycode: KEYCODE_CAPS_LOCK", e);
         } catch (IllegalAccessException e) {
            TTLog.log("Access denied while typing keycode: KEYCODE_CAPS_LOCK", e);
         }
      }
   }
   
   
   /**
    * Simulates pressing and releasing a hardware keys BEFORE the IME. IME should not be notified
    * (e.g. KEYCODE_MENU, KEYCODE_SETTINGS). Key code is the integer defined in 
    * "android.view.KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.{VALUE});"
    * @throws Exception 
    */   
   public void keyPressPreIme(int keyCode) throws Exception {
      sendKeyPreIme(keyCode);
   }
   
   /**
    * Simulates pressing the back key on a device
 * @throws Exception 
    */   
   public void back() throws Exception {
      // Back is sent through Activity.dispatchKeyEvent rather than before the IME, so an open soft
      // keyboard can handle it first.
      sendKeyDispatch(KeyEvent.KEYCODE_BACK);
   }   
   
   /**
    * Simulates pressing the menu button on a device
    */   
   public void menu() throws Exception {
      final Activity activity = TTActivityManager.getInstance().getCurrentActivity().getActivity();

      TouchTestHelper.runOnUiThread(new Runnable() {
         public void run() {
            // openOptionsMenu has to run on the UI thread, so it is posted rather than called
            // directly.
            activity.openOptionsMenu();
         }
      });
   }
   
   /**
    * Closes the options menu and the context menu of the current activity
 * @throws Exception 
    */   
   public void dismiss() throws Exception {
      final Activity activity = TTActivityManager.getInstance().getCurrentActivity().getActivity();

      TouchTestHelper.runOnUiThread(new Runnable() {
         public void run() {        
            activity.closeOptionsMenu();
            activity.closeContextMenu();
         }
      });
   }

   public void keyboardReturn(final TTNativeElement element, final String action) throws Exception {
      final TextView.OnEditorActionListener listener;

      // Only TextView elements can have an editor-action listener. For any other element, or a
      // null one, the code falls back to a raw key event.
      if (element != null && element.getView() instanceof TextView) {
         listener = TTOnEditorActionListener.get(element.getView());
      } else listener = null;

      // Without a registered listener or an action code, a plain ENTER key press is dispatched to
      // the activity.
      if (listener == null || action == null) {

         sendKeyDispatch(KeyEvent.KEYCODE_ENTER);
      } else {
         TouchTestHelper.runOnUiThread(new Runnable() {

            @Override
            public void run() {
               int actionTypeInt;
               try {
                  // The action string is expected to hold the numeric IME action. Non-numeric or
                  // null-safe parse failures become IME_ACTION_UNSPECIFIED. For example "3"
                  // (IME_ACTION_SEARCH) becomes IME_ACTION_DONE in a Titanium app.
                  actionTypeInt = Integer.parseInt(action);
               } catch (Exception e) {
                  actionTypeInt = EditorInfo.IME_ACTION_UNSPECIFIED;
               }

               if ((actionTypeInt == EditorInfo.IME_ACTION_SEARCH || actionTypeInt == EditorInfo.IME_ACTION_GO) && TouchTestDriver.isTitaniumApp()) {
                  // For Titanium apps, the SEARCH and GO actions are sent as the regular
                  // EditorInfo.IME_ACTION_DONE action.
                  actionTypeInt = EditorInfo.IME_ACTION_DONE;
               }

               // The listener is called directly with a synthetic ENTER up event, bypassing key
               // dispatch. This mimics how the framework reports an editor action.
               listener.onEditorAction((TextView) element.getView(), 
                     actionTypeInt,
                     new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            }
         });
      }
   }

   public void keyboardTab(TTNativeElement element, String action) throws Exception {
      TextView.OnEditorActionListener listener;

      if (element != null && element.getView() instanceof TextView) {
         listener = TTOnEditorActionListener.get(element.getView());
      } else listener = null;

      // When there is no listener or no action, a TAB key press is dispatched.
      if (listener == null || action == null) {
         sendKeyDispatch(KeyEvent.KEYCODE_TAB);
      } else {
         // TODO: to implement
      }
   }
   
   public String getInterfaceOrientation() {
      Activity activity = TTActivityManager.getInstance().getCurrentActivity().getActivity();
      
      int requestedOrientation = activity.getRequestedOrientation();
      
      // Reports the activity's requested orientation, not the actual screen rotation. Values such
      // as UNSPECIFIED or SENSOR map to the Unknown name.
      switch (requestedOrientation) {
         case (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE):
            return "UIInterfaceOrientationLandscapeRight";
         case (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT):
            return "UIInterfaceOrientationPortrait";
         case (ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE):
            return "UIInterfaceOrientationLandscapeLeft";
         case (ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT):
            return "UIInterfaceOrientationPortraitUpsideDown";
         default: 
            return "UIInterfaceOrientationUnknown";
      }
   }
   
   public void setOrientation(String orientation) {
      orientation = orientation.toLowerCase();
      // The match is a case-insensitive substring test, so "UIInterfaceOrientationLandscapeLeft"
      // selects reverse landscape. "portraitupsidedown" must be tested before "portrait", because
      // "portrait" is contained in it.
      if (orientation.contains("landscapeleft")) {
         setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
      } else if (orientation.contains("landscaperight")) {
         setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      } else if (orientation.contains("portraitupsidedown")) {
         setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
      } else if (orientation.contains("portrait")) {
         setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      } else if (orientation.contains("faceup")) {
         // The face-up, face-down and fallback constants are passed on, but the int overload
         // applies only the four landscape and portrait values.
         setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
      } else if (orientation.contains("facedown")) {
         setOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
      } else {
         setOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      }
   }
   
   public void setOrientation(int orientation) {
      Activity activity = TTActivityManager.getInstance().getCurrentActivity().getActivity();
      // Only these four constants reach setRequestedOrientation; any other value leaves the
      // activity's orientation unchanged.
      switch (orientation) {
         case (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE):
         case (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT):
         case (ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE):
         case (ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT):
            activity.setRequestedOrientation( orientation );
      }
   }
   
   public String getOrientation() {
      Activity activity = TTActivityManager.getInstance().getCurrentActivity().getActivity();
      
      
      // Unlike getInterfaceOrientation, this reads the display's current rotation. For example
      // ROTATION_90 gives "UIDeviceOrientationLandscapeRight".
      WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      
      switch (display.getRotation()) {
         case (Surface.ROTATION_0):
            return "UIDeviceOrientationPortrait";
         case (Surface.ROTATION_90):
            return "UIDeviceOrientationLandscapeRight";
         case (Surface.ROTATION_180):
            return "UIDeviceOrientationPortraitUpsideDown";
         case (Surface.ROTATION_270):
            return "UIDeviceOrientationLandscapeLeft"; 
         default: 
            return "UIDeviceOrientationUnknown";
      }
   }
   
   /** Simulates shaking a device for 2 seconds.
    * @throws Exception
    */
   public void shake() throws Exception {
      long elapse = 0;

      // A single SensorEvent from the detector is reused, with its values overwritten on each
      // pass. When it is null, no shake is simulated.
      final SensorEvent evt = TTShakeDetector.getInstance().getSensorEvent();

      if (evt != null) {
         do {
            // Each axis gets a pseudo-random value in [0, 10).
            evt.values[0] = (float) ((Math.random() * 7219) % 10);
            evt.values[1] = (float) ((Math.random() * 5837) % 10);
            evt.values[2] =  (float) ((Math.random() * 9274) % 10);

            // Each pass sleeps 0 to 9 ms, and the loop ends once the summed sleeps reach 2000 ms.
            // Passes that sleep 0 ms add nothing, so the number of notifications varies from run
            // to run.
            int randomMillis = (int) ((Math.random() * 1379) % 10);

            try {
               Thread.sleep(randomMillis);
            } catch (InterruptedException e) {
               // ignore
            }

            elapse = elapse + randomMillis;

            TouchTestHelper.runOnUiThread(new Runnable() {
               public void run() {
                  // Iterates while holding the registry lock, so listener registrations and
                  // removals wait until the notification finishes.
                  synchronized (sensorEventListeners) {
                     for (SensorEventListener listener: sensorEventListeners.keySet()) {
                        if (listener != null)  {
                           TTLog.log("Sending shake notification to " + listener);
                           listener.onSensorChanged(evt);
                        }
                     }
                  }
               }
            });

         } while (elapse < 2000);
      }
   }

   /**
    * Set by other code to record whether a menu is open; read through isMenuOpened.
    */
   public static void setMenuOpened(boolean opened) {
      menuOpened  = opened;
   }

   public static boolean isMenuOpened() {
      return menuOpened;
   }

   public static void setMostRecentMenu( Menu menu ) {
      mostRecentMenu = new WeakReference<Menu>( menu );
   }

   public static Menu getMostRecentMenu() {
      return (mostRecentMenu != null) ? mostRecentMenu.get() : null;
   }

   public void selectItem(final String itemLocator) throws Exception {
      // Only locators of the form "id=<number>" are acted on. For example "id=42" calls
      // performIdentifierAction(42, 0) on the remembered menu, while other forms are ignored. A
      // non-numeric suffix throws NumberFormatException.
      if ( itemLocator.startsWith("id=") ) {
         final int itemId = Integer.parseInt(itemLocator.substring(3));
         final Menu m = getMostRecentMenu();
         if ( m != null ) {
            TouchTestHelper.runOnUiThread(new Runnable() {
               public void run() {
                  m.performIdentifierAction(itemId, 0);
               }
            });
         }
      }
   }

   /**
    * Synchronized on the class, and each read and write is logged with the thread name so load
    * waits can be traced.
    */
   public synchronized static boolean didWebPageLoad() {
      TTLog.logInfo("Did the page load (thread: " + Thread.currentThread().getName() + ")? " + webPageLoaded);
      return webPageLoaded;
   }

   public synchronized static void setWebPageLoad(boolean webPageLoad) {
      TTLog.logInfo("Set the page load to (thread: " + Thread.currentThread().getName() + "): " + webPageLoad);
      webPageLoaded = webPageLoad;
   }

   public static boolean didViewChange() {
      return viewChanged;
   }

   public static void setViewChange( boolean viewChangeStatus ) {
      viewChanged = viewChangeStatus;
   }
   
   public static void resetAppState() {
      // Clears the current activity's default SharedPreferences. commit() writes the change
      // synchronously before returning.
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(TTActivityManager.getInstance().getCurrentActivity().getActivity());
      pref.edit().clear().commit();
   }
}
