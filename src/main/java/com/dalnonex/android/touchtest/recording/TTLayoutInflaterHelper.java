package com.dalnonex.android.touchtest.recording;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Injects the recorder's listeners into freshly inflated views while recording.
 */
public final class TTLayoutInflaterHelper
{
   public void afterInflate(LayoutInflater layoutInflater, int resource, View view, ViewGroup root)
   {
      if (TTRecorder.isRecording())
         TTRecorder.getInstance().injectAppropriateListeners(view);
   }
}
