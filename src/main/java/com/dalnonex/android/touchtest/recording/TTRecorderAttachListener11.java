package com.dalnonex.android.touchtest.recording;

import android.view.View;
import android.widget.NumberPicker;

import com.dalnonex.android.touchtest.automation.TTAutomation11;
import com.dalnonex.android.touchtest.recording.listener.TTOnValueChangeListener;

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
      // A NumberPicker skips the parent's visited check. Any existing value change listener is
      // replaced on each call.
      if (v instanceof android.widget.NumberPicker)
      {
         TTOnValueChangeListener recorder = new TTOnValueChangeListener(null);

         NumberPicker picker = (NumberPicker) v;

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
