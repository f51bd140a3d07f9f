/*
 * Runnable that asks the owner fragment's home activity, when one is attached, to refresh its
 * favourite stars, printing any exception instead of letting it escape.
 */
package app.ui.screens;

public class ActivityCallRunnable implements Runnable {
    public final StationInfoHoldFragment owner;

    public ActivityCallRunnable(final StationInfoHoldFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            if (owner.getHomeActivity() !=  null)
                owner.getHomeActivity().refreshFavouriteStars();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
