package com.dalnonex.android.touchtest.recording;

import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder;

/**
 * Helper class used for recording a {@link Preference} click.
 * 
 */
public final class TTPreferenceRecorderHelper
{
   /**
    * Records a tap on a preference, located by its key.
    */
   public void beforeClick(PreferenceScreen preferenceScreen, Preference preference)
   {
      if (TTRecorder.isRecording())
      {
         TTMotionEventGestureRecorder.getInstance().invalidatePrecisionRecording();

         String preferenceKey = preference.getKey();
         TTLog.log("======> Recorded action: [tap on " + preferenceKey + "]");

         // The locator is "pref=" plus the key. A null key yields "pref=null" through string
         // concatenation.
         TTRecordedActionBuilder recorderActionBuilder =
            new TTRecordedActionBuilder().setAction("tap").setLocator("pref=" + preferenceKey);
         TTRecorder.addRecordedAction(null, recorderActionBuilder.build());

      }
   }

   /**
    * Records a tap on a {@link ListPreference}, with the chosen value or "cancel" as part of the locator.
    */
   public void beforeClick(ListPreference preference, boolean positive)
   {
      if (TTRecorder.isRecording())
      {
         TTMotionEventGestureRecorder.getInstance().invalidatePrecisionRecording();
         String preferenceKey = preference.getKey();
         TTLog.log("======> Recorded action: [tap on " + preferenceKey + "]");

         // The locator has no "pref=" prefix here. For key "theme" and value "dark" it is
         // "theme=dark". A negative result gives "theme=cancel".
         TTRecordedActionBuilder recorderActionBuilder =
            new TTRecordedActionBuilder().setAction("tap").setLocator(
               preferenceKey + "=" + (positive ? preference.getValue() : "cancel"));
         TTRecorder.addRecordedAction(null, recorderActionBuilder.build());
      }
   }
}
