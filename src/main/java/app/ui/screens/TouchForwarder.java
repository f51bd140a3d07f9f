/*
 * Forwards each touch to the host fragment's gesture detector after performing a click on the
 * view, and returns whether the detector consumed the event.
 */
package app.ui.screens;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

public final class TouchForwarder implements View.OnTouchListener {
    public final StationInfoHoldFragment host;

    public TouchForwarder(@NonNull StationInfoHoldFragment host) {
        this.host = host;
    }

    @Override
    public final boolean onTouch(@NonNull View view, @NonNull MotionEvent motionEvent) {
        view.performClick();
        return host.gestureDetector.onTouchEvent(motionEvent);
    }
}
