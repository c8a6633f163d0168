package com.dalnonex.android.touchtest.recording;

import android.view.View;
import android.widget.NumberPicker;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.automation.TTAutomation11;
import com.dalnonex.android.touchtest.recording.listener.TTOnValueChangeListener;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Adds NumberPicker handling, a widget that exists only from API level 11.
 */
public class TTRecorderAttachListener11 extends TTRecorderAttachListener
{
   /** {@inheritDoc} */
   @Override
   public void attachAppropriateListener(View v, Map<Integer, String> viewProperties)
   {
      // A NumberPicker skips the parent's visited check. The value change listener is replaced
      // on each call by a recorder that passes the changes on to the listener read from the
      // picker's private field.
      if (v instanceof android.widget.NumberPicker)
      {
         NumberPicker picker = (NumberPicker) v;

         NumberPicker.OnValueChangeListener installed = null;
         try
         {
            Field field = NumberPicker.class.getDeclaredField("mOnValueChangeListener");
            field.setAccessible(true);
            installed = (NumberPicker.OnValueChangeListener) field.get(picker);
         }
         catch (Exception e)
         {
            TTLog.log("TTOnValueChangeListener unable to detect installed listener : " + e);
         }
         TTOnValueChangeListener recorder = new TTOnValueChangeListener(installed);

         picker.setOnValueChangedListener(recorder);
         TTAutomation11.addNumberPickerListener(picker, recorder);

         this.setOverTraversingView(true);
      }
      else
      {
         this.setOverTraversingView(false);
         super.attachAppropriateListener(v, viewProperties);
      }
   }
}
