package com.dalnonex.android.touchtest.recording;

import android.text.Editable;

/**
 * Marks an {@link Editable} while app code changes it, so that TTTextWatcher records no "type"
 * action for that change.
 */
public final class TTEditableRecorderHelper
{
   public void beforeEditable(Editable editable)
   {
      TTRecorder.addEditableElement(editable);
   }

   public void afterEditable(Editable editable)
   {
      TTRecorder.removeEditableElement(editable);
   }
}
