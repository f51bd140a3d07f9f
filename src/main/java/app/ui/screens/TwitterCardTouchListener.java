package app.ui.screens;

import app.support.CardTouchListener;

public class TwitterCardTouchListener implements CardTouchListener.Callback {
    public final TwitterStatusFragment fragment;

    public TwitterCardTouchListener(final TwitterStatusFragment twitterStatusFragment) {
        this.fragment = twitterStatusFragment;
    }
}
