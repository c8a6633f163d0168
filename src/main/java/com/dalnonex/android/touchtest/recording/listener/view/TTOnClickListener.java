package com.dalnonex.android.touchtest.recording.listener.view;

import android.view.View;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.TTRecordedAction;
import com.dalnonex.android.touchtest.recording.TTRecordedActionBuilder;
import com.dalnonex.android.touchtest.recording.TTRecorder;

/**
 * The TTOnClickListener class is used to wrap original user's AppTest OnClickListener object attached to a
 * Button or any other View elements.
 * All of the required AppTest callback overridden methods are implemented in this TT proxy class to ensure the
 * AppTest recording intercepted button pressed event happens as expected. Internally, TT records Touch button pressed
 * action first before routing the call back to the wrapped user application's OnClickListener object to ensure all
 * application state changes have been saved before TT would capture view snapshot for matching.
 *
 */
public class TTOnClickListener implements View.OnClickListener {
    /**
     * When the constructor is given another TTOnClickListener, the listener that one wraps.
     */
    private View.OnClickListener wrappedListener;

    /**
     * Construct a TTOnClickListener object to wrap the original user application's OnClickListener object
     * so TT can capture & override all it's callback methods to perform TT recording related operations.
     *
     * @param listener the original user application's OnClickListener object to be wrapped.
     */
    public TTOnClickListener(View.OnClickListener listener) {
        // A TTOnClickListener passed in is replaced by the listener it wraps. A view wrapped twice
        // then records one tap per click instead of two, and this listener never forwards into
        // another recorder.
        this.wrappedListener = listener instanceof TTOnClickListener ? ((TTOnClickListener) listener).wrappedListener : listener;
    }

    /**
     * Method that is invoked whenever a View is clicked. This is a wrapper method which is used to capture all
     * of the Touch events happen in the view and used for recording while at the same time not interfering
     * the underlying user application's onClick operations.
     */
    @Override
    public void onClick(View view) {
        // for now, record action happen only in a current rotation window view
        if (TTActivityManager.getInstance().isWindowRetrievedFromSystem() && TTRecorder.isRecording()) {
            // get absolute locator of the current rotation top view hierarchy for mapping purpose
            String topLocator = TTRecorder
                    .getAllLocator(TTActivityManager.getInstance().getSubWindowViewMapViewToTopView(view), view, true,
                                   "tap", false).toJson();
            // construct recorded action object and add it into a list in TTRecorder
            TTRecordedAction recordedAction = new TTRecordedActionBuilder().setAction("tap")
                    .setLocator(topLocator).build();
            // Recording finishes before the wrapped listener runs. The tap is stored before the
            // application's handler changes any state.
            TTLog.log("Recorded action: " + recordedAction.toString());
            TTRecorder.addRecordedAction(view, recordedAction);
        }

        // route click event to the original user OnClickListener for caller view
        if (wrappedListener != null) {
            // Forwarding happens whether or not recording is active, so the application's click
            // behavior is the same outside a recording session.
            this.wrappedListener.onClick(view);
        }
    }
}
