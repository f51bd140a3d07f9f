package app.ui.screens;

import android.view.View;

import app.support.CardTouchListener;

public class TwitterCardTouchListener implements CardTouchListener.Callback {
    public final TwitterStatusFragment fragment;

    public TwitterCardTouchListener(final TwitterStatusFragment twitterStatusFragment) {
        this.fragment = twitterStatusFragment;
    }

    @Override
    public void onDismiss(View view, Object token) {
        view.getContext().getSharedPreferences("twitterCardPrefs", 0).edit().putBoolean("Twitter Card Dismissed", true).apply();
    }
}
