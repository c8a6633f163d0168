package com.dalnonex.android.touchtest.recording;

import android.widget.EditText;

/**
 * Marks an {@link EditText} while app code changes its text, so that TTTextWatcher records no
 * "type" action for that change.
 */
public final class TTEditTextRecorderHelper
{
   public void beforeSetText(EditText editText)
   {
      TTRecorder.addEditTextElement(editText);
   }

   public void afterSetText(EditText editText)
   {
      TTRecorder.removeEditTextElement(editText);
   }
}
