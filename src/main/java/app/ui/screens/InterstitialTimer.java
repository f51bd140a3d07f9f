/*
 * Countdown that clears the home activity's interstitialRestricted flag when it finishes. Ticks
 * are ignored, so only the total duration counts, and like any CountDownTimer it does nothing
 * until start() is called.
 */
package app.ui.screens;

import android.os.CountDownTimer;

import app.support.Logger;
import uk.co.teldera.isubway.ui.HomeActivity;

public class InterstitialTimer extends CountDownTimer {

    public final HomeActivity activity;

    public InterstitialTimer(HomeActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        Logger.debug("HomeActivity", "interstitial restriction lifted");
        activity.interstitialRestricted = false;
    }
}
