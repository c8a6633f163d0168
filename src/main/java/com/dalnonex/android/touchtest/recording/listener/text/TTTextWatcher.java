/*
 * Records a "type" action whenever an EditText's text differs from the last captured text while
 * recording is on. The field's locator is looked up once on a shared single-thread executor, and
 * the calling thread waits in 2 ms sleeps until afterExecute sets the executed flag. Changes that
 * TTRecorder already tracks as setText or Editable edits are skipped to avoid duplicate
 * recordings.
 */
package com.dalnonex.android.touchtest.recording.listener.text;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.listener.TTAbstractListener;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TTTextWatcher extends TTAbstractListener implements TextWatcher {

    /**
     * Shared by all watchers; cleared before each lookup and set after the task ends, including
     * when it throws.
     */
    private static boolean executed = false;
    /**
     * Marks a lookup as started; if it is still here afterwards, no locator was found.
     */
    private static Locator placeholder = new Locator();

    /**
     * One worker runs lookups in order; up to 300 may wait in the queue.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(300)) {
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            executed = true;
        }
    };

    /**
     * Baseline text, captured at construction and after each handled change.
     */
    private String lastText = "";
    private Locator locator = null;

    public TTTextWatcher(EditText editTextField) {
        super(editTextField);
        captureText(editTextField);
    }

    @Override
    public EditText getView() {
        return (EditText) super.getView();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* no-op */ }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { /* no-op */ }

    @Override
    public void afterTextChanged(Editable s) {
        if (TTRecorder.isRecording()) {
            if (!TTRecorder.hasEditTextElement(getView()) && !TTRecorder.hasEditableElement(s)) {
                if (hasTextChanged()) {
                    // Resolve the locator once on the executor thread and wait until it is done
                    if (locator == null) {
                        // The flag must be cleared before submitting, or a value left by an
                        // earlier task would end the wait at once.
                        executed = false;
                        locator = placeholder;
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                locator = TTRecorder.getAllLocator(null, getView(), false, "type", true);
                            }
                        });

                        do {
                            try {
                                Thread.sleep(2);
                            } catch (InterruptedException e) {
                                //Ignore.
                            }
                        } while (!executed);
                    }

                    // If the lookup threw, locator stays the placeholder: nothing is recorded, and
                    // since it is not null no later change looks it up again.
                    if (locator != placeholder) {
                        TTLog.log("Recording a \"type\" action for " + getView());
                        TTRecorder.recordTypeWithOptions(locator, getView(), null);
                    }

                    // The baseline moves forward even when nothing was recorded. Example: "ab"
                    // becomes "abc", a type is recorded and "abc" is the new baseline.
                    captureText(getView());
                }
            } else {
                TTLog.log("Detected in-progress setText() or a call to an Editable aspect; not recording a \"type\" action as it will duplicate already recorded \"tap\" action(s).");
            }
        }
    }

    private void captureText(EditText text) {
        lastText = text.getText().toString();
    }

    private boolean hasTextChanged() {
        return !lastText.equals(getView().getText().toString());
    }
}
