/*
 * Dismiss callback for the Twitter promo card's touch handling. When the card is dismissed, it
 * stores true under "Twitter Card Dismissed" in the private "twitterCardPrefs" preferences, which
 * TwitterStatusFragment reads to keep the card hidden.
 */
package app.ui.screens;

import android.content.Context;
import android.view.View;

import app.support.CardTouchListener;

public class TwitterCardTouchListener implements CardTouchListener.Callback {
    public final TwitterStatusFragment fragment;

    public TwitterCardTouchListener(final TwitterStatusFragment twitterStatusFragment) {
        this.fragment = twitterStatusFragment;
    }

    @Override
    public void onDismiss(View view, Object token) {
        view.getContext().getSharedPreferences("twitterCardPrefs", Context.MODE_PRIVATE).edit().putBoolean("Twitter Card Dismissed", true).apply();
    }
}
