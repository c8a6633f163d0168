package com.dalnonex.android.touchtest.automation;

/** 
 * Stores the status of an active AppAction 
 *
 */
public class TTAppActionStatus {

   /**
    * The flag starts true, meaning no app action is active, and is only read or written under this
    * lock.
    */
   private static Object lock = new Object();
   private static boolean appActionComplete = true;

   
   /**
    * @return Returns true if no TTAppAction is currently active
    */
   public static boolean isAppActionComplete() {
      synchronized (lock) {
         return appActionComplete;
      }

   }
   
   /**
    * Changes the status of the appActionCompleteFlag for an AppAction
    * @param value Indicates if the currently processing app action has completed
    */
   public static void setAppActionCompletionStatus(boolean value) {
      synchronized (lock) {
         appActionComplete = value;
      }
   }

}
