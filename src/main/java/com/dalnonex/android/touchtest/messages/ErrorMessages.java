/*
 * Supplies message patterns for driver errors as a ListResourceBundle. Each key is
 * "TouchTestDriverException." followed by the error name. Patterns containing {0} take one
 * argument, such as the locator text, command name or wait time. ResourceBundle finds entries
 * through getContents, so every row must be a key string paired with a non-null value.
 */
package com.dalnonex.android.touchtest.messages;

import java.util.ListResourceBundle;

public class ErrorMessages extends ListResourceBundle
{

   /**
    * Under java.text.MessageFormat rules, the single-quoted part of InvalidFrameLocator is literal
    * text. Its braces therefore print as written, while the quotes themselves are dropped.
    */
   private static final Object contents[][] = {
       {"TouchTestDriverException.InvalidMotionEventJSON", "Invalid motion event JSON."},
       {"TouchTestDriverException.JSONSerializationFailure", "JSON serialization failure. {0}"},
       {"TouchTestDriverException.ElementNotFound", "The locator \"{0}\" did not match any elements." },
       {"TouchTestDriverException.ElementNotVisible", "The element located by \"{0}\" is not visible, not accessible or not enabled." },
       {"TouchTestDriverException.InvalidLocator", "The locator \"{0}\" is invalid." },
       {"TouchTestDriverException.CommandNotSupported", "The command \"{0}\" is not supported." },
       {"TouchTestDriverException.CommandNotRecognized" ,"The command \"{0}\" is not recognized." },
       {"TouchTestDriverException.WebViewNotFound", "WebView is not found." },
       {"TouchTestDriverException.AutomationWebElementNotReady", "The locator \"{0}\" did not match a visible web element."},
       {"TouchTestDriverException.AutomationWaitTimeExceeded", "Timed out during execution. Wait time exceeded limit of \"{0}\" ms"},
       {"TouchTestDriverException.WebViewNotLoaded", "The web page is not loaded."},
       {"TouchTestDriverException.InvalidFrameLocator",  "Invalid frame locator \"{0}\" did not match frame='{{x,y},{w,h}}'."},
       {"TouchTestDriverException.ErrorInjectingInputEvent",  "Error injecting event, please contact Examplesoft Support."},
       {"TouchTestDriverException.CannotCaptureScreenshot", "Cannot capture screenshot : {0}"},
       {"TouchTestDriverException.CannotInitializeTouchTest", "Cannot Initialize Touch Test"},
       {"TouchTestDriverException.CannotInstanciateTouchLocatorConditionDefault", "Cannot instantiate the default touch locator condition."},
       {"TouchTestDriverException.CannotExecuteTouchLocatorConditionDefault", "Cannot execute the default touch locator condition."},
       {"TouchTestDriverException.NotEnoughMemoryAvailableForScreenshot", "Not enough memory available for screenshot output"}
   };

   /**
    * ListResourceBundle reads this array when it builds its lookup table. A null key or value in
    * any row makes that build throw NullPointerException.
    */
   @Override
   protected Object[][] getContents() {
       return contents;
   }

}
