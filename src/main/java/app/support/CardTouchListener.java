/*
 * Follows a horizontal drag in raw screen coordinates, shifting the card by its distance from the
 * down point; on release or cancel it either animates the card off and hides it or returns it.
 */
package app.support;

import android.view.MotionEvent;
import android.view.View;

/**
 * Lets a card be swiped sideways: released past a third of its width it slides out and is hidden,
 * else it slides back.
 */
public class CardTouchListener implements View.OnTouchListener {
    public interface Callback {
        void onDismiss(View view, Object token);
    }

    public final View card;
    public final Object token;
    public final Callback callback;
    public float downX;

    public CardTouchListener(View card, Object token, Callback callback) {
        this.card = card;
        this.token = token;
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                // Returning false on down leaves the touch to the view's own handling; move events
                // return true.
                return false;
            case MotionEvent.ACTION_MOVE:
                card.setTranslationX(event.getRawX() - downX);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float dx = event.getRawX() - downX;
                // For a 300 px card the threshold is 100 px: a 120 px drag dismisses it, a 90 px
                // drag slides it back.
                if (Math.abs(dx) > card.getWidth() / 3f) {
                    card.animate().translationX(Math.signum(dx) * card.getWidth()).alpha(0).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // The card is hidden only after the slide and fade end, and only then
                            // does the callback get the card and its token.
                            card.setVisibility(View.GONE);
                            callback.onDismiss(card, token);
                        }
                    }).start();
                } else {
                    card.animate().translationX(0).start();
                }
                return false;
        }
        return false;
    }
}
